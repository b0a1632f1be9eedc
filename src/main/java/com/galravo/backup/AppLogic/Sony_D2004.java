/*
 * Sony variant with its own internal and removable card paths. It appends removable-card
 * DCIM/100ANDRO and AudioBackup entries after Sony's own.
 */
package com.galravo.backup.AppLogic;

/**
 * Container of implementation of "Sony_D2004 " device
 */
public class Sony_D2004 extends Sony {
	public Sony_D2004() {
		token = "Sony_D2004";
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		externalRemovableSDPath = "/storage/sdcard1/";
	}
	
	@Override
	protected void initFolderInfo() {
		// Must come before super.initFolderInfo(), because Sony's setup builds its internal
		// DCIM/100ANDRO entries from getSdCardPath().
		setSdCardPath("/storage/emulated/0/");
		super.initFolderInfo();

		imageFileRoots = appendPaths(imageFileRoots, new String[] { externalRemovableSDPath });
		imageFilePaths = appendPaths(imageFilePaths, new String[] { externalRemovableSDPath + "DCIM/100ANDRO/" });
		
		audioFileRoots = appendPaths(audioFileRoots, new String[] { externalRemovableSDPath });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { externalRemovableSDPath + "AudioBackup/" });
		
		videoFileRoots = appendPaths(videoFileRoots, new String[] { externalRemovableSDPath });
		videoFilePaths = appendPaths(videoFilePaths, new String[] { externalRemovableSDPath + "DCIM/100ANDRO/" });
	}
}
