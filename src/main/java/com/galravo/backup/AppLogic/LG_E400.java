/*
 * Profile with its own calendar identity and account IDs, whose card path is a fixed folder under
 * internal storage. initFolderInfo adds three folders per media type to the inherited lists: one
 * on internal storage and two on that card folder. It also returns a fixed account record for null
 * accounts and turns RTL text adjustment off.
 */
package com.galravo.backup.AppLogic;

public class LG_E400 extends DefConfig
{
	public LG_E400() 
	{
		super();
		token = "LG_E400";
		
		calendarAccountName = "LG Mobile Sync";
		calendarAccountType = "com.lge.sync";
	}

	
	@Override
	protected void initDBConstants()
	{
		super.initDBConstants();
		
		accountDescIdSet = new int[] {0, 2, 32};
	}
	
	@Override
	protected void initFolderInfo()
	{
		super.initFolderInfo();
		
        // The card path is read here, so setExternalRemovableSDPath has to have run first. Roots
        // repeat once per path to keep the arrays aligned.
        imageFileRoots = appendPaths(imageFileRoots, new String []{getSdCardPath(), externalRemovableSDPath, externalRemovableSDPath});
        
        imageFilePaths = appendPaths(imageFilePaths, new String []{getSdCardPath() + "DCIM/100LGDSC/", externalRemovableSDPath + "DCIM/100LGDSC/", 
           																																		externalRemovableSDPath + "DCIM/Camera/"});
        
        videoFileRoots = appendPaths(videoFileRoots, new String []{getSdCardPath(), externalRemovableSDPath, externalRemovableSDPath});
        
        videoFilePaths = appendPaths(videoFilePaths, new String []{getSdCardPath() + "DCIM/100LGDSC/", externalRemovableSDPath + "DCIM/100LGDSC/", 
          																																		externalRemovableSDPath + "DCIM/Camera/"});
        
        audioFileRoots = appendPaths(audioFileRoots, new String []{getSdCardPath(), externalRemovableSDPath, externalRemovableSDPath});
        
        audioFilePaths = appendPaths(audioFilePaths, new String []{getSdCardPath() + "SoundRecorder/", externalRemovableSDPath + "SoundRecorder/",
           																																		externalRemovableSDPath + "AudioBackup/"});
        

	}

	@Override
	protected void setExternalRemovableSDPath() 
	{
		// For a card path of /sdcard/ this gives /sdcard/_ExternalSD/.
		externalRemovableSDPath = getSdCardPath() + "_ExternalSD/";
	}

	@Override
	public IConfig.AccountDescriptionRecord getAccountNullRecord()
	{
		// Index 32 is one of the IDs listed in accountDescIdSet.
		return accountDescriptionArray[32];
	}
	
	@Override
	public boolean isToPerformRtlTextAdjustment()
	{
		return false;
	}

}
