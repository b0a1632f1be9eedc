/*
 * Describes newer Motorola devices: the Google calendar account type, two account ids, a fixed
 * removable card path with its camera and AudioBackup folders, and several calendar behaviour
 * flags.
 */
package com.galravo.backup.AppLogic;

public class MotorolaNew extends DefConfig {

	public MotorolaNew() {
		token = "motorola";
		calendarAccountType = "com.google";
	}

	@Override
	protected void initDBConstants() {
		super.initDBConstants();
		accountDescIdSet = new int[] {0, 2};
	}
	
	@Override
	protected void initFolderInfo(){
		super.initFolderInfo();
		// The removable entries are added only when a card path has been set. Here that path is a
		// constant, so setExternalRemovableSDPath must run before this method for them to appear.
		if(externalRemovableSDPath != null){
		    imageFileRoots = appendPaths(imageFileRoots, externalRemovableSDPath);
		    imageFilePaths = appendPaths(imageFilePaths, externalRemovableSDPath + "DCIM/Camera/");
		    
		    audioFileRoots = appendPaths(audioFileRoots, externalRemovableSDPath);
		    audioFilePaths = appendPaths(audioFilePaths, externalRemovableSDPath + "AudioBackup/");
		    
		    videoFileRoots = appendPaths(videoFileRoots, externalRemovableSDPath);
		    videoFilePaths = appendPaths(videoFilePaths, externalRemovableSDPath + "DCIM/Camera/");
		}
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		// A fixed mount point; it is not detected at runtime.
		externalRemovableSDPath = "/storage/sdcard1/";
	}
	
	@Override
	public boolean isToUseLocalNullAccountType(){
		return true;
	}
	
	@Override
	public boolean isToShowCalendarInformAlert() {
		return true;
	}
	
	@Override
	public boolean isToHideCalendarUntilThereAccount() {
		return true;
	}
}
