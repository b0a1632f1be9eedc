/*
 * Profile with an internal-storage-only folder layout that ignores the inherited lists, and a
 * four-ID account set with one unsupported ID. It gives fixed answers for the email custom field,
 * keep-alive and SMS thread ID flags.
 */
package com.galravo.backup.AppLogic;

import com.galravo.backup.AppData.DBconstans;

public class LG_E975 extends DefConfig
{
	public LG_E975() 
	{
		super();
		token = "LG-E975";
		calendarAccountName = "Phone";
		calendarAccountType = "com.lge.sync";
		addFieldsToIgnoreMap(""+DBconstans.ContentType.Contact, new String[]{"1:17", "1:18", "1:24", "1:144", "1:80", "1:48", "1:82", "1:81", "20:131089", "20:131090", "20:131096"});
	}
	
	@Override
	protected void initDBConstants()
	{
		super.initDBConstants();
		
		accountDescIdSet = new int[] {0, 2, 29, 33};
		
		// account descriptions that are not supported
		accountNotSupportedDescSet = new int[] {33};
	}
	
	@Override
	public boolean isEmailCustomFieldIssue()
	{
		return true;
	}

	@Override
	public boolean isToUseKeepAliveInFiles()
	{
		return false;
	}

	@Override
	protected void initFolderInfo()
	{
		// Set from scratch without calling the parent, so any inherited folders are replaced.
		customCreatedFolders = new String[] {"AudioBackup/"};
		imageFileRoots = new String[] {getSdCardPath()};
		imageFilePaths = new String[] {getSdCardPath() + "DCIM/100LGDSC/"};

		audioFileRoots = new String[] {getSdCardPath()};
		// Audio uses the VoiceRecorder folder itself, not the my_sounds subfolder the other LG
		// profiles use.
		audioFilePaths = new String[] {getSdCardPath() + "VoiceRecorder/"};
		
		videoFileRoots = new String[] {getSdCardPath()};
		videoFilePaths = new String[] {getSdCardPath() + "DCIM/100LGDSC/"};
	}

	@Override
	public boolean isToUseThreadIDWithSMSID()
	{
		return true;
	}

}
