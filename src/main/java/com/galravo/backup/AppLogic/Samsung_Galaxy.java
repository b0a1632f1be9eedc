/*
 * Configures a Samsung device whose media sit in an "sd/" folder under the internal card path. The
 * constructor sets the identifying token, a local calendar account and two flags that are turned
 * off. initFolderInfo then appends to the inherited media lists.
 */
package com.galravo.backup.AppLogic;

/**
 * Container of implementation of "Galaxy" Samsung device
 */
public class Samsung_Galaxy extends DefConfig {
	public Samsung_Galaxy() {
		token = "Samsung_Galaxy";
		isToPerformRtlTextAdjustment = false;
		isToUseSummerTime = false;
		calendarAccountName = "local";
		calendarAccountType = "local";
	}
	
	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();

		audioFileRoots = appendPaths(audioFileRoots, new String[] { getSdCardPath() + "sd/" });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { getSdCardPath() + "sd/Sounds/" });

		// Each root pairs by position with the path added beside it, so the two identical "sd/"
		// roots serve the Camera and ScreenCapture paths in turn.
		imageFileRoots = appendPaths(imageFileRoots, new String[] { getSdCardPath() + "sd/", getSdCardPath() + "sd/" });
		imageFilePaths = appendPaths(imageFilePaths, new String[] { getSdCardPath() + "sd/DCIM/Camera/", getSdCardPath() + "sd/ScreenCapture/" });

		videoFileRoots = appendPaths(videoFileRoots, new String[] { getSdCardPath() + "sd/" });
		videoFilePaths = appendPaths(videoFilePaths, new String[] { getSdCardPath() + "sd/DCIM/Camera/" });
	}
}
