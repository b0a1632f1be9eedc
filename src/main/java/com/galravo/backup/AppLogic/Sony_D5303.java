/*
 * Sony variant with a legacy emulated internal path and a fixed removable path, with media
 * scanning forced on.
 */
package com.galravo.backup.AppLogic;

public class Sony_D5303 extends Sony {
	public Sony_D5303() {
		token = "SONY_D5303";
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		externalRemovableSDPath = "/storage/removable/sdcard1/";
	}
	
	@Override
	protected void initFolderInfo() {
		// Set first so that Sony's setup builds its internal entries from this path.
		setSdCardPath("/storage/emulated/legacy/");
		super.initFolderInfo();
	}
	
	@Override
	public boolean isToForceMediaScan() {
		return true;
	}
	
}
