/*
 * Alcatel 996 profile with a local-host calendar account and myrecorder/ added to the audio
 * folders.
 */
package com.galravo.backup.AppLogic;

public class Alcatel_996 extends Alcatel {

	public Alcatel_996() {
		token = "Alcatel_996";
	
		calendarAccountName = "Local host calendar";
		calendarAccountType = "Local host calendar";

	}
	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		// Extends, rather than replaces, the inherited AudioBackup/ root/path pair under the
		// primary root.
		audioFileRoots = appendPaths(audioFileRoots, new String[] { getSdCardPath() });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { getSdCardPath() + "myrecorder/" });
	}

}
