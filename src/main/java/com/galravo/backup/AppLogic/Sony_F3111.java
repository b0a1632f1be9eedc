/*
 * Extends the F3311 setup and keeps its token and calendar settings. It appends music and voice
 * recording folders on both cards after the inherited audio entries and turns the calendar-bug
 * workaround back on.
 */
package com.galravo.backup.AppLogic;

/**
 * Container of implementation of "Sony_F3111 " device
 */
public class Sony_F3111 extends Sony_F3311 {
	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		
		// Each folder is added internal first, then card, so the audio list ends with Sony's card
		// AudioBackup, Music/Messaging internal and card, music recordings internal and card, and
		// voice recordings internal and card.
		audioFileRoots = appendPaths(audioFileRoots, new String[] { getSdCardPath() });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { getSdCardPath() + "recordings/music recordings/" });
		
		audioFileRoots = appendPaths(audioFileRoots, new String[] { externalRemovableSDPath });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { externalRemovableSDPath + "recordings/music recordings/" });
		
		audioFileRoots = appendPaths(audioFileRoots, new String[] { getSdCardPath() });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { getSdCardPath() + "recordings/voice recordings/" });
		
		audioFileRoots = appendPaths(audioFileRoots, new String[] { externalRemovableSDPath });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { externalRemovableSDPath + "recordings/voice recordings/" });
	}

	@Override
	public boolean isNeedToOvercomeCalendarBug() {
		// Overrides F3311's false and restores Sony's setting.
		return true;
	}
}
