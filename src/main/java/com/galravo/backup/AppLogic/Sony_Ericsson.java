/*
 * Base setup for Sony Ericsson devices. It sets the "SEMC" token, the "SYNCML-ORPHANED" calendar
 * account name and a four-id account set, and adds DCIM/100ANDRO and DCIM/100MSDCF image and video
 * folders on the internal card.
 */
package com.galravo.backup.AppLogic;

/**
* Base container of implementation of "Sony_Ericsson" devices
*/
public class Sony_Ericsson extends DefConfig {
	public Sony_Ericsson() {
		token = "SEMC";
		calendarAccountName = "SYNCML-ORPHANED";
	}
	
	@Override
	protected void initDBConstants() {
		super.initDBConstants();
		
		// Only the full id set is replaced; the not-supported set stays as inherited.
		accountDescIdSet = new int[] { 16, 0, 1, 2 };
	}
	
	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		
		// Two roots pair with two paths by position, both on the internal card.
		imageFileRoots = appendPaths(imageFileRoots, new String[] { getSdCardPath(), getSdCardPath() });
		imageFilePaths = appendPaths(imageFilePaths, new String[] { getSdCardPath() + "DCIM/100ANDRO/", getSdCardPath() + "DCIM/100MSDCF/" });
		
		videoFileRoots = appendPaths(videoFileRoots, new String[] { getSdCardPath(), getSdCardPath() });
		videoFilePaths = appendPaths(videoFilePaths, new String[] { getSdCardPath() + "DCIM/100ANDRO/", getSdCardPath() + "DCIM/100MSDCF/" });
	}
}
