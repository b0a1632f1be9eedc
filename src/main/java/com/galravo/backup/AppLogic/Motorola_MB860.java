/*
 * Describes the Motorola MB860, which uses a Local calendar account and fixed sdcard and
 * sdcard-ext mounts for images and video.
 */
package com.galravo.backup.AppLogic;

public class Motorola_MB860 extends Motorola {

	public Motorola_MB860() {
		token = "Motorola_MB860";
		calendarAccountName = "Local";
		calendarAccountType = "Local";		
	}
	
	@Override
	protected void initFolderInfo(){
	    super.initFolderInfo();
	    
		// Set after super, so these fixed mounts replace the parent's image and video lists; the
		// audio lists stay as the parent built them.
		imageFileRoots = new String[]{ "/mnt/sdcard/", "/mnt/sdcard-ext/" };
	    imageFilePaths = new String[]{ "/mnt/sdcard/dcim/Camera/", "/mnt/sdcard-ext/dcim/Camera/" };
	    
	    videoFileRoots = new String[]{ "/mnt/sdcard/", "/mnt/sdcard-ext/" };
	    videoFilePaths = new String[]{ "/mnt/sdcard/dcim/Camera/", "/mnt/sdcard-ext/dcim/Camera/" };
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		externalRemovableSDPath = "/mnt/sdcard-ext/";
	}
}
