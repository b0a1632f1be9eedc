/*
 * Describes the LG-P705: the removable card is fixed at the external_sd folder under the primary
 * card. Its LG camera and sound folders on both cards are added to the parent's image, audio and
 * video lists.
 */
package com.galravo.backup.AppLogic;

public class LG_P705 extends DefConfig {
	public LG_P705() {
		token = "LG-P705";
		calendarAccountName = "Phone";
		calendarAccountType = "com.lge.sync";
	}

	@Override
	protected void initDBConstants() {
		super.initDBConstants();
		accountDescIdSet = new int[] { 0, 2, 29 };
	}

	@Override
	protected void setExternalRemovableSDPath() {
		// The removable card is a subfolder of the primary card and is never looked up at runtime.
		externalRemovableSDPath = getSdCardPath() + "external_sd/";
	}
	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
	    // Each call adds primary-card and external_sd entries in pairs, keeping roots and paths in
	    // step for both storages.
	    imageFileRoots = appendPaths(imageFileRoots, getSdCardPath(), getSdCardPath() + "external_sd/");
		imageFilePaths = appendPaths(imageFilePaths, getSdCardPath() + "DCIM/100LGDSC/", getSdCardPath() + "external_sd/DCIM/100LGDSC/" );

		audioFileRoots = appendPaths(audioFileRoots, getSdCardPath(), getSdCardPath() + "external_sd/", getSdCardPath() + "external_sd/" );

		// A third audio path, AudioBackup on the removable card, is added along with the two
		// my_sounds folders.
		audioFilePaths = appendPaths(audioFilePaths, getSdCardPath() + "my_sounds/", getSdCardPath() + "external_sd/my_sounds/", getSdCardPath() + "external_sd/AudioBackup/");

		videoFileRoots = appendPaths(videoFileRoots, getSdCardPath(), getSdCardPath() + "external_sd/" );
	    videoFilePaths = appendPaths(videoFilePaths, getSdCardPath() + "DCIM/100LGDSC/", getSdCardPath() + "external_sd/DCIM/100LGDSC/" );

	}
}
