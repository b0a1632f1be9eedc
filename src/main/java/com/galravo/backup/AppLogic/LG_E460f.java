/*
 * Profile whose folder lists are built from scratch, pairing each internal storage folder with the
 * same folder on the fixed /storage/external_SD/ card. doStuffRelatedToProviderProfile adds audio
 * backup folders for one network profile. Because initFolderInfo assigns new arrays, calling it
 * after that step drops those additions.
 */
package com.galravo.backup.AppLogic;

import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.network.NetSettings;

public class LG_E460f extends DefConfig
{
	public LG_E460f()
	{
		super();
		token = "LG-E460f";
		calendarAccountName = "Phone";
		calendarAccountType = "com.lge.sync";
		// Same ignore list as the other LG profiles, plus the extra entry 6:0.
		addFieldsToIgnoreMap(""+DBconstans.ContentType.Contact, new String[]{"1:17", "1:18", "1:24", "1:144", "1:80", "1:48", "1:82", "1:81", "20:131089", "20:131090", "20:131096", "6:0"});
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
		// Every list has the internal root first and the card root second, so roots and paths line
		// up by index.
		imageFileRoots = new String[] {getSdCardPath(), externalRemovableSDPath};
		imageFilePaths = new String[] {getSdCardPath() + "DCIM/100LGDSC/", externalRemovableSDPath + "DCIM/100LGDSC/"};

		audioFileRoots = new String[] {getSdCardPath(), externalRemovableSDPath};
		audioFilePaths = new String[] {getSdCardPath() + "VoiceRecorder/my_sounds/", externalRemovableSDPath + "VoiceRecorder/my_sounds/"};
		
		videoFileRoots = new String[] {getSdCardPath(), externalRemovableSDPath};
		videoFilePaths = new String[] {getSdCardPath() + "DCIM/100LGDSC/", externalRemovableSDPath + "DCIM/100LGDSC/"};
	}

	@Override
	protected void setExternalRemovableSDPath() 
	{
		externalRemovableSDPath = "/storage/external_SD/";
	}

	@Override
	public boolean isToUseThreadIDWithSMSID()
	{
		return true;
	}
	
	@Override
	public void doStuffRelatedToProviderProfile()
	{
		super.doStuffRelatedToProviderProfile();
		// Only the PELE profile gets the two AudioBackup folders; for any other profile the audio
		// lists stay at two entries.
		if(NetSettings.profile == NetSettings.ProfileName.PELE) {
			audioFileRoots = appendPaths(audioFileRoots, new String[] {getSdCardPath(), externalRemovableSDPath});
			audioFilePaths = appendPaths(audioFilePaths, new String[] {getSdCardPath() + "AudioBackup/", externalRemovableSDPath + "AudioBackup/"});
		}
	}
}
