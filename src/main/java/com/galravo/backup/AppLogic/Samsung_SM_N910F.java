/*
 * Samsung_GT_N7300 variant that adds the removable card's DCIM/Camera folder to images and videos.
 * It resets audio to the Voice Recorder folders on both cards.
 */
package com.galravo.backup.AppLogic;

/**
 * Container of implementation of "Samsung SM-N910F " device
 */
public class Samsung_SM_N910F extends Samsung_GT_N7300 {
	public Samsung_SM_N910F() {
		token = "SM_N910F";
	}

	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		imageFileRoots = appendPaths(imageFileRoots, new String[] { externalRemovableSDPath });
		imageFilePaths = appendPaths(imageFilePaths, new String[] { externalRemovableSDPath + "DCIM/Camera/" });

		// appendPaths starts from null here, which drops the inherited audio entries and leaves
		// two pairs: internal Voice Recorder, then removable Voice Recorder.
		audioFileRoots = appendPaths(null, new String[] { getSdCardPath(), externalRemovableSDPath});
		audioFilePaths = appendPaths(null, new String[] { getSdCardPath() + "Voice Recorder/", externalRemovableSDPath + "Voice Recorder/" });

		videoFileRoots = appendPaths(videoFileRoots, new String[] { externalRemovableSDPath });
		videoFilePaths = appendPaths(videoFilePaths, new String[] { externalRemovableSDPath + "DCIM/Camera/" });
	}
}
