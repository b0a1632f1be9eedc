/*
 * Describes Nokia devices: a local default calendar, a fixed primary card path, and image and
 * video folders on a fixed removable volume.
 */
package com.galravo.backup.AppLogic;

public class Nokia extends DefConfig {

	public Nokia() {
		token = "Nokia";
		calendarAccountName = "Default Calendar";
		calendarAccountType = "LOCAL";
	}

	@Override
	protected void initFolderInfo() {
		// Set before super so that the parent builds its lists from this primary path.
		setSdCardPath("/storage/self/primary/");
		super.initFolderInfo();
		// Reads the removable path through the getter, so setExternalRemovableSDPath must already
		// have run.
		imageFileRoots = appendPaths(imageFileRoots, getExternalRemovableSDPath());
		imageFilePaths = appendPaths(imageFilePaths, getExternalRemovableSDPath() + "DCIM/Camera/");

		videoFileRoots = appendPaths(videoFileRoots, getExternalRemovableSDPath());
		videoFilePaths = appendPaths(videoFilePaths, getExternalRemovableSDPath() + "DCIM/Camera/");
	}

	@Override
	protected void setExternalRemovableSDPath() {
		externalRemovableSDPath = "/storage/013E-E7D5/";
	}
}
