/*
 * Extends the SM-G930 setup by appending Music folders to the audio lists: always on the internal
 * card, and on the removable card only when one was detected.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

public class Samsung_SM_A520F extends Samsung_SM_G930 {

	public Samsung_SM_A520F() {
		token = "SM-A520F";
	}

	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();

		audioFileRoots = appendPaths(audioFileRoots, new String[] { getSdCardPath() });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { getSdCardPath() + "Music/" });

		// Skipped when the removable path is null or empty, so no entry is built from a missing
		// card.
		if (!TextUtils.isEmpty(externalRemovableSDPath)) {
			audioFileRoots = appendPaths(audioFileRoots, new String[] { externalRemovableSDPath });
			audioFilePaths = appendPaths(audioFilePaths, new String[] { externalRemovableSDPath + "Music/" });
		}
	}
}
