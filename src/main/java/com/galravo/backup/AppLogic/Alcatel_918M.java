/*
 * Alcatel 918M profile: localhost calendar account, SoundRec/ added to the audio folders, and a
 * device-specific column that marks phone versus SIM contacts.
 */
package com.galravo.backup.AppLogic;

public class Alcatel_918M extends Alcatel {

	public Alcatel_918M() {
		token = "Alcatel_918M";
	
		calendarAccountName = "nobody@localhost";
		calendarAccountType = "localhost";

	}

	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		// Appended after DefConfig's AudioBackup/ entry instead of replacing it, so both folders
		// stay listed with their matching root.
		audioFileRoots = appendPaths(audioFileRoots, new String[] { getSdCardPath() });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { getSdCardPath() + "SoundRec/" });
	}
	@Override
	public String getSimIndicateColumnName() {
		return "indicate_phone_or_sim_contact";
	}
}
