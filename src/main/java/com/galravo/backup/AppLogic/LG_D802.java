/*
 * Profile for this model covering calendar identity, contact fields to skip, account description
 * IDs and media folders. Folder setup depends on the Android API level. The two flag methods
 * return fixed answers in place of the inherited ones.
 */
package com.galravo.backup.AppLogic;

import android.os.Build;

import com.galravo.backup.AppData.DBconstans;

public class LG_D802 extends DefConfig
{
	public LG_D802()
    {
		super();
		token = "LG-D802";
		calendarAccountName = "Phone";
		calendarAccountType = "com.lge.sync";
		
		// The contact content type is turned into a string to act as the map key for these
		// entries.
		addFieldsToIgnoreMap(""+DBconstans.ContentType.Contact, new String[]{"1:17", "1:18", "1:24", "1:144", "1:80", "1:48", "1:82", "1:81", "20:131089", "20:131090", "20:131096"});
    }
	
	@Override
	protected void initDBConstants()
	{
		super.initDBConstants();
		
		accountDescIdSet = new int[] {0, 2, 29, 30, 33};
		
		// account descriptions that are not supported
		accountNotSupportedDescSet = new int[] {30, 33};
	}

	@Override
	protected void initFolderInfo()
	{
		// On API 19 and later the inherited lists are kept except audio, which becomes the single
		// voice recorder folder. Below that, every list is set here, including
		// customCreatedFolders.
		if (Build.VERSION.SDK_INT > 18)
		{
			super.initFolderInfo();
			audioFileRoots = new String[] {getSdCardPath()};
			audioFilePaths = new String[] {getSdCardPath() + "VoiceRecorder/my_sounds/"};
		}
		else
		{
			customCreatedFolders = new String[] {"AudioBackup/"};
			
			imageFileRoots = new String[] {getSdCardPath()};
			imageFilePaths = new String[] {getSdCardPath() + "DCIM/100LGDSC/"};

			audioFileRoots = new String[] {getSdCardPath()};
			audioFilePaths = new String[] {getSdCardPath() + "VoiceRecorder/my_sounds/"};
			
			videoFileRoots = new String[] {getSdCardPath()};
			videoFilePaths = new String[] {getSdCardPath() + "DCIM/100LGDSC/"};
		}
	}
	
	@Override
	public boolean isToUseKeepAliveInFiles()
	{
		return false;
	}

	@Override
	public boolean isToUseThreadIDWithSMSID()
	{
		return true;
	}
}
