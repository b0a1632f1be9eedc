/*
 * Sony variant that finds the removable card at run time and adds Music/Messaging audio folders on
 * both cards. It uses a Google calendar account type with no account name and forces the
 * configuration-defined calendar. reInitFolders re-detects the card and rebuilds all folder lists
 * only when the path changed.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

import com.galravo.backup.utils.ExternalStorageUtils;

import java.io.File;

/**
 * Container of implementation of "Sony_F3311 " device
 */
public class Sony_F3311 extends Sony {
	public Sony_F3311() {
		token = "F3311";
		// A null name with type "com.google" replaces Sony's "SYNCML-ORPHANED" name.
		calendarAccountName = null;
		calendarAccountType = "com.google";
	}
	
	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		audioFileRoots = appendPaths(audioFileRoots, new String[] { getSdCardPath() });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { getSdCardPath() + "Music/Messaging/" });
		
		audioFileRoots = appendPaths(audioFileRoots, new String[] { externalRemovableSDPath });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { externalRemovableSDPath + "Music/Messaging/" });
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		// Unlike SM-G930, detection is called with true. The path gets a trailing separator, or is
		// null when no card is found.
		File externalDir = ExternalStorageUtils.getExternalRemovableSDCardPath(true);
		externalRemovableSDPath = externalDir == null ? null :
			(externalDir.getAbsolutePath().endsWith(File.separator) ? externalDir.getAbsolutePath() : externalDir.getAbsolutePath() + File.separator);
	}
	
	@Override
	public boolean reInitFolders() {
		String removableSDPath = externalRemovableSDPath;
		setExternalRemovableSDPath();
		
		// An unchanged path, including both null, returns false and keeps the current lists.
		if ((removableSDPath == null) && (externalRemovableSDPath == null) || (TextUtils.equals(removableSDPath, externalRemovableSDPath))){
			return false;
		} else {
			initFolderInfo();
		}
		
		return true;
	}

	@Override
	public boolean isForceUseConfigDefinedCalendar() {
		return true;
	}

	@Override
	public boolean isNeedToOvercomeCalendarBug() {
		// Turns off the workaround that Sony enables.
		return false;
	}

	@Override
	public boolean isToHideCalendarUntilThereAccount() {
		return true;
	}

}
