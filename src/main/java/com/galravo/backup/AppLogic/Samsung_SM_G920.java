/*
 * Samsung_GT variant with a "My calendar" local account and no removable card. It adds an internal
 * Voice Recorder audio folder and gives dates with no year a placeholder year.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;

/**
 * Container of implementation of "Samsung SM-G920F" device
 */
public class Samsung_SM_G920 extends Samsung_GT {
	public Samsung_SM_G920() {
		token = "SM_G920";
		calendarAccountName = "My calendar";
		calendarAccountType = "LOCAL";
	}

	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		audioFileRoots = appendPaths(audioFileRoots, new String[] { getSdCardPath() });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { getSdCardPath() + "Voice Recorder/" });
	}

	@Override
	protected void setExternalRemovableSDPath() {
		// Always null at this level, so no removable-card entries are built here.
		externalRemovableSDPath = null;
	}

	@Override
	public Date processOutDate(String strDate) throws ParseException {
		// "--12-31" becomes "2000-12-31" before the inherited parser runs. Null and empty strings
		// pass through unchanged.
		if (!TextUtils.isEmpty(strDate) && strDate.startsWith("--")){
			strDate = strDate.replaceFirst("--", "2000-");
		}
		return super.processOutDate(strDate);
	}
}
