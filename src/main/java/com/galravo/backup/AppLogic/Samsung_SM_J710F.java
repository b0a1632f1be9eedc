/*
 * Builds on SM-G930, then rewrites the audio list from scratch. When a removable card was
 * detected, it adds that card's Voice Recorder, Sounds and DCIM/Camera folders. reInitFolders
 * re-detects the card and rebuilds every list only when the path changed.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

/**
 * Container of implementation of "Samsung SM-J710F " device
 */
public class Samsung_SM_J710F extends Samsung_SM_G930 {
	public Samsung_SM_J710F() {
		token = "SM_J710F";
	}

	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		// Overwrites the audio entries built by the parents. With a card present, the final order
		// is internal Voice Recorder, internal Sounds, card Voice Recorder, card Sounds, and each
		// root is repeated so it stays paired with its path.
		audioFileRoots = new String[] { getSdCardPath() };
		audioFilePaths = new String[] { getSdCardPath() + "Voice Recorder/" };
		audioFileRoots = appendPaths(audioFileRoots, new String[] { getSdCardPath() });
		audioFilePaths = appendPaths(audioFilePaths, new String[] { getSdCardPath() + "Sounds/" });

		// Image and video lists keep their inherited entries. Card entries are added only when the
		// detected path is non-empty.
		if (!TextUtils.isEmpty(externalRemovableSDPath)){
			audioFileRoots = appendPaths(audioFileRoots, new String[] { externalRemovableSDPath });
			audioFilePaths = appendPaths(audioFilePaths, new String[] { externalRemovableSDPath + "Voice Recorder/" });

			audioFileRoots = appendPaths(audioFileRoots, new String[] { externalRemovableSDPath });
			audioFilePaths = appendPaths(audioFilePaths, new String[] { externalRemovableSDPath + "Sounds/" });

			imageFileRoots = appendPaths(imageFileRoots, new String[] { externalRemovableSDPath });
			imageFilePaths = appendPaths(imageFilePaths, new String[] { externalRemovableSDPath + "DCIM/Camera/" });

			videoFileRoots = appendPaths(videoFileRoots, new String[] { externalRemovableSDPath });
			videoFilePaths = appendPaths(videoFilePaths, new String[] { externalRemovableSDPath + "DCIM/Camera/" });
		}
	}

	@Override
	public boolean reInitFolders() {
		String removableSDPath = externalRemovableSDPath;
		setExternalRemovableSDPath();

		// Returns false when the card path is unchanged, including both null, unlike SM-G930,
		// which defers to its parent here. Otherwise the lists are rebuilt and true is returned.
		if ((removableSDPath == null) && (externalRemovableSDPath == null) || (TextUtils.equals(removableSDPath, externalRemovableSDPath))){
			return false;
		} else {
			initFolderInfo();
		}

		return true;
	}
}
