/*
 * Sony Ericsson variant that adds an internal Recordings audio folder. It turns on hiding the
 * calendar until an account exists and showing the calendar alert.
 */
package com.galravo.backup.AppLogic;

/**
 * Container of implementation of "Sony_Ericsson_R800" devices
*/
public class Sony_Ericsson_R800 extends Sony_Ericsson {
	public Sony_Ericsson_R800() {
		token = "R800a";
	}
	
	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();

		audioFileRoots = appendPaths(audioFileRoots, new String[] { getSdCardPath() });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { getSdCardPath() + "Recordings/" });
	}
	
	@Override
	public boolean isToHideCalendarUntilThereAccount() {
		return true;
	}
	
	@Override
	public boolean isToShowCalendarInformAlert() {
		return true;
	}
}
