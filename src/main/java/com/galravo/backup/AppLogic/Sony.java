/*
 * Base configuration for Sony devices. It sets the "SYNCML-ORPHANED" calendar account name,
 * replaces the database id sets, and adds DCIM/100ANDRO image and video folders plus a
 * removable-card AudioBackup folder. Every subclass that keeps these flags also gets the
 * calendar-bug workaround and the use of thread IDs with SMS IDs.
 */
package com.galravo.backup.AppLogic;

/**
* Base container of implementation of "Sony" devices
*/
public class Sony extends DefConfig {
	public Sony() {
		token = "SONY";
		calendarAccountName = "SYNCML-ORPHANED";
	}
	
	@Override
	protected void initDBConstants() {
		super.initDBConstants();
		
		// Replaces the inherited id sets; 31 and 41 appear both in the full set and in the
		// not-supported set.
		accountDescIdSet = new int[] { 16, 0, 1, 2, 31, 41 };
		accountNotSupportedDescSet = new int[] { 31, 41 };
	}
	
	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		
		// Internal card entries come first and removable card entries follow, so each internal
		// folder keeps the earlier position in its list.
		imageFileRoots = appendPaths(imageFileRoots, new String[] { getSdCardPath() });
		imageFilePaths = appendPaths(imageFilePaths, new String[] { getSdCardPath() + "DCIM/100ANDRO/" });
		
		videoFileRoots = appendPaths(videoFileRoots, new String[] { getSdCardPath() });
		videoFilePaths = appendPaths(videoFilePaths, new String[] { getSdCardPath() + "DCIM/100ANDRO/" });
		
		// Read straight from the field, so it must already hold the removable path. Subclasses
		// change it by overriding setExternalRemovableSDPath.
		audioFileRoots = appendPaths(audioFileRoots, new String[] { externalRemovableSDPath });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { externalRemovableSDPath + "AudioBackup/" });
		
		imageFileRoots = appendPaths(imageFileRoots, new String[] { externalRemovableSDPath });
		imageFilePaths = appendPaths(imageFilePaths, new String[] { externalRemovableSDPath + "DCIM/100ANDRO/" });
		
		videoFileRoots = appendPaths(videoFileRoots, new String[] { externalRemovableSDPath });
		videoFilePaths = appendPaths(videoFilePaths, new String[] { externalRemovableSDPath + "DCIM/100ANDRO/" });
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		externalRemovableSDPath = "/mnt/ext_card/"; 
	}
	
	@Override
	public boolean isNeedToOvercomeCalendarBug() {
		return true;
	}
	
	@Override
	public boolean isToUseThreadIDWithSMSID() {
		return true;
	}
}
