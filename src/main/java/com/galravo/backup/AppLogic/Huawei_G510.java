/*
 * Huawei G510 configuration: phone calendar account, its own account id sets, keep-alive turned
 * off, and a fixed removable card path whose camera, recordings and AudioBackup folders are added
 * to the inherited lists.
 */
package com.galravo.backup.AppLogic;

public class Huawei_G510 extends Huawei {

	public Huawei_G510()
	{
		super();
		this.token = "HUAWEI G510-0251";
		isToPerformRtlTextAdjustment = true;
		calendarAccountName = "Phone";
		calendarAccountType = "com.android.huawei.phone";
	}
	
	@Override
	protected void initDBConstants() 
	{
		super.initDBConstants();
		accountDescIdSet = new int[]{0, 1, 2, 42, 43};
		accountNotSupportedDescSet = new int[]{43};
	}
	
	@Override
	protected void initFolderInfo()
	{
		super.initFolderInfo();
		
		imageFileRoots = appendPaths(imageFileRoots, new String[]{externalRemovableSDPath});
		imageFilePaths = appendPaths(imageFilePaths, new String[]{externalRemovableSDPath + "DCIM/Camera/"});

		// There are three audio folders, so the roots list one internal entry and two card entries
		// in the same order as the paths.
		audioFileRoots = appendPaths(audioFileRoots, new String[]{getSdCardPath(), externalRemovableSDPath, externalRemovableSDPath});
		audioFilePaths = appendPaths(audioFilePaths, new String[]{getSdCardPath() + "Recordings/", externalRemovableSDPath + "Recordings/", externalRemovableSDPath + "AudioBackup/"});

		videoFileRoots = appendPaths(videoFileRoots, new String[]{externalRemovableSDPath});
		videoFilePaths = appendPaths(videoFilePaths, new String[]{externalRemovableSDPath + "DCIM/Camera/"});
	}
	
	@Override
	public boolean isToUseKeepAliveInFiles() 
	{
		return false;
	}
	
	@Override
	protected void setExternalRemovableSDPath() 
	{
		// The trailing slash is relied on by initFolderInfo, which appends folder names directly
		// to this path.
		externalRemovableSDPath = "/storage/sdcard1/";
	}
}
