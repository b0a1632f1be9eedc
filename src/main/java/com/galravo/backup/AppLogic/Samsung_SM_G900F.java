/*
 * Builds on Samsung_GT_I9300, but on newer Android it finds the removable card at run time.
 * reInitFolders rebuilds the folder lists only when that detection returns a different path.
 */
package com.galravo.backup.AppLogic;

import android.os.Build;
import android.text.TextUtils;

import com.galravo.backup.utils.ExternalStorageUtils;
import com.galravo.backup.utils.Utils;

import java.io.File;

/**
 * Container of implementation of "Samsung SM-G900F" device
 */
public class Samsung_SM_G900F extends Samsung_GT_I9300 {
	public Samsung_SM_G900F() {
		token = "SM_G900F";
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		// Build.VERSION.SDK is a string and is converted here. API level 23 and above uses
		// detection; 22 and below keep the inherited path.
		if (Utils.toInt(Build.VERSION.SDK) > 22) {
			File externalDir = ExternalStorageUtils.getExternalRemovableSDCardPath(false);
			// Null when no card is found. Otherwise a trailing separator is ensured, so
			// "/storage/sdcard1" becomes "/storage/sdcard1/" and folder names can be appended
			// directly.
			externalRemovableSDPath = externalDir == null ? null :
					(externalDir.getAbsolutePath().endsWith(File.separator) ? externalDir.getAbsolutePath() : externalDir.getAbsolutePath() + File.separator);
		} else {
			super.setExternalRemovableSDPath();
		}
	}

	@Override
	public boolean reInitFolders() {
		String removableSDPath = externalRemovableSDPath;
		setExternalRemovableSDPath();

		// Returns false when the path is unchanged, including when both values are null, and
		// leaves the lists as they are.
		if ((removableSDPath == null) && (externalRemovableSDPath == null) || (TextUtils.equals(removableSDPath, externalRemovableSDPath))) {
			return false;
		}
		else {
			initFolderInfo();
		}
		return true;
	}
}
