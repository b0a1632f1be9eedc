/*
 * Describes the Motorola XT910: a local calendar account, plus fixed sdcard and sdcard-ext mounts
 * for images and video.
 */
package com.galravo.backup.AppLogic;

public class Motorola_XT910 extends DefConfig {

	public Motorola_XT910() {
		token = "MOTOTOLA_XT910";
		calendarAccountName = "local@phone";
		calendarAccountType = "com.motorola.calendar";
	}

	@Override
	protected void initDBConstants() {
		super.initDBConstants();
	}
	
	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();

	    // These replace the parent's image and video lists after super has run; the audio lists
	    // keep the parent's entries.
	    imageFileRoots = new String[]{ "/mnt/sdcard/", "/mnt/sdcard-ext/" };
	    imageFilePaths = new String[]{ "/mnt/sdcard/dcim/Camera/", "/mnt/sdcard-ext/dcim/Camera/" };
	    
	    videoFileRoots = new String[]{ "/mnt/sdcard/", "/mnt/sdcard-ext/" };
	    videoFilePaths = new String[]{ "/mnt/sdcard/dcim/Camera/", "/mnt/sdcard-ext/dcim/Camera/" };
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		// Fixed mount point that matches the second entry of each list above.
		externalRemovableSDPath = "/mnt/sdcard-ext/";
	}
}
