/*
 * Sony Ericsson variant with a fixed "/mnt/ext_card/" removable card. It adds an internal
 * recording folder and the card's AudioBackup folder for audio, card DCIM/100ANDRO folders for
 * images and videos, and an explicit custom-folders dialog.
 */
package com.galravo.backup.AppLogic;

/**
 * Container of implementation of "Sony_Ericsson_ST21" devices
 */
public class Sony_Ericsson_ST21 extends Sony_Ericsson {
	public Sony_Ericsson_ST21() {
		token = "ST21a";
        isExplicitShowOfCustomFoldersDialog = true;
	}
	
	@Override
	protected void initDBConstants() {
		super.initDBConstants();
		// Only id 31 is marked unsupported, while the inherited full id set is kept.
		accountNotSupportedDescSet = new int[] { 31 };
	}
	
	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();

		// Card entries use the literal path rather than externalRemovableSDPath, so they don't
		// depend on when that field is set. The literal matches setExternalRemovableSDPath below.
		imageFileRoots = appendPaths(imageFileRoots, new String[] { "/mnt/ext_card/" });
		imageFilePaths = appendPaths(imageFilePaths, new String[] { "/mnt/ext_card/" + "DCIM/100ANDRO/" });

		audioFileRoots = appendPaths(audioFileRoots, new String[] { getSdCardPath(), "/mnt/ext_card/" });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { getSdCardPath() + "recording/", "/mnt/ext_card/" + "AudioBackup/" });

		videoFileRoots = appendPaths(videoFileRoots, new String[] { "/mnt/ext_card/" });
		videoFilePaths = appendPaths(videoFilePaths, new String[] { "/mnt/ext_card/" + "DCIM/100ANDRO/" });
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		externalRemovableSDPath = "/mnt/ext_card/"; 
	}
}
