/*
 * Adds run-time detection of the removable card to the SM-G920 setup; when a card is found, its
 * Voice Recorder folder joins the audio lists. reInitFolders re-detects the card and rebuilds the
 * lists if the path changed. Otherwise it leaves the result to the inherited reInitFolders.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

import com.galravo.backup.utils.ExternalStorageUtils;

import java.io.File;

/**
 * Container of implementation of "Samsung SM-G930F" device
 */
public class Samsung_SM_G930 extends Samsung_SM_G920 {
	public Samsung_SM_G930() {
		token = "SM_G930";
	}
	
	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		// A null or empty path means no card, so only the internal Voice Recorder entry from the
		// parent remains.
		if (!TextUtils.isEmpty(externalRemovableSDPath)){
			audioFileRoots = appendPaths(audioFileRoots, new String[] { externalRemovableSDPath });
			audioFilePaths = appendPaths(audioFilePaths, new String[] { externalRemovableSDPath + "Voice Recorder/" });
		}
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		// Detection is called with false. A found directory gets a trailing separator so folder
		// names can be appended to it.
		File externalDir = ExternalStorageUtils.getExternalRemovableSDCardPath(false);
		externalRemovableSDPath = externalDir == null ? null :
			(externalDir.getAbsolutePath().endsWith(File.separator) ? externalDir.getAbsolutePath() : externalDir.getAbsolutePath() + File.separator);
	}
	
	@Override
	public boolean reInitFolders() {
		// Keeps the old value for comparison with the freshly detected one.
		String removableSDPath = externalRemovableSDPath;
		setExternalRemovableSDPath();
		
		// When the path is unchanged, including both null, the inherited reInitFolders decides the
		// result, where sibling configurations simply return false.
		if ((removableSDPath == null) && (externalRemovableSDPath == null) || (TextUtils.equals(removableSDPath, externalRemovableSDPath))){
			return super.reInitFolders();
		} else {
			initFolderInfo();
		}
		
		return true;
	}
}
