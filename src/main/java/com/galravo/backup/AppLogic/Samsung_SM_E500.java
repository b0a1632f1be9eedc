/*
 * Samsung_GT variant with a fixed removable card path. It appends that card's DCIM/Camera folder
 * to the image and video lists and replaces the audio lists.
 */
package com.galravo.backup.AppLogic;

/**
 * Container of implementation of "Samsung SM-E500F " device
 */
public class Samsung_SM_E500 extends Samsung_GT {
	public Samsung_SM_E500() {
		token = "Samsung SM-E500F";
	}

	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		imageFileRoots = appendPaths(imageFileRoots, new String[] { externalRemovableSDPath });
		imageFilePaths = appendPaths(imageFilePaths, new String[] { externalRemovableSDPath + "DCIM/Camera/" });

		// Drops the inherited audio entries, leaving exactly two pairs: Sounds on the internal
		// card, then Sounds on "/storage/extSdCard/".
		audioFileRoots = new String[] { getSdCardPath(), externalRemovableSDPath};
		audioFilePaths = new String[] { getSdCardPath() + "Sounds/", externalRemovableSDPath + "Sounds/" };

		videoFileRoots = appendPaths(videoFileRoots, new String[] { externalRemovableSDPath });
		videoFilePaths = appendPaths(videoFilePaths, new String[] { externalRemovableSDPath + "DCIM/Camera/" });
	}

	@Override
	protected void setExternalRemovableSDPath() {
		externalRemovableSDPath = "/storage/extSdCard/";
	}
}
