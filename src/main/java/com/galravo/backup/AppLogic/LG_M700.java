/*
 * Describes the LG-M700 handset: it builds the image, audio and video search folders from the
 * primary card and, when one is found, from the removable card too. It rebuilds those folders when
 * the removable card path changes. setExternalRemovableSDPath must run before initFolderInfo,
 * because the second entries are built from externalRemovableSDPath.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

import com.galravo.backup.utils.ExternalStorageUtils;

import java.io.File;

public class LG_M700 extends LG_M250 {
	
	public LG_M700() {
		token = "LG-M700"; 
	}

	@Override
	protected void initFolderInfo() {
		customCreatedFolders = new String[0];
		
		// The arrays are built fresh instead of extended from the parent's lists, so only these
		// folders are searched on this model.
		imageFileRoots = new String[]{ getSdCardPath() };
		imageFilePaths = new String[]{ getSdCardPath() + "DCIM/Camera/" };
		
		audioFileRoots = new String[]{ getSdCardPath() };
		audioFilePaths = new String[]{ getSdCardPath() + "AudioRecorder/my_sounds/" };
		
		videoFileRoots = new String[]{ getSdCardPath() };
		videoFilePaths = new String[]{ getSdCardPath() + "DCIM/Camera/" };
		
		// With no removable card each list keeps its single primary-card entry.
		if(TextUtils.isEmpty(externalRemovableSDPath)) {
			return;
		}
		
		imageFileRoots = appendPaths(imageFileRoots, externalRemovableSDPath);
		imageFilePaths = appendPaths(imageFilePaths, externalRemovableSDPath + "DCIM/Camera/");
		
		audioFileRoots = appendPaths(audioFileRoots, externalRemovableSDPath);
		audioFilePaths = appendPaths(audioFilePaths, externalRemovableSDPath + "AudioRecorder/my_sounds/");
		
		videoFileRoots = appendPaths(videoFileRoots, externalRemovableSDPath);
		videoFilePaths = appendPaths(videoFilePaths, externalRemovableSDPath + "DCIM/Camera/");
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		File ret = ExternalStorageUtils.getExternalRemovableSDCardPath(false);
		// Adds a trailing separator so that the suffixes joined in initFolderInfo form valid
		// paths; for example "/storage/card" becomes "/storage/card/", and a path that already
		// ends in a separator is kept as it is.
		externalRemovableSDPath = ret == null ? null : (ret.getAbsolutePath().endsWith(File.separator) ? ret.getAbsolutePath() : ret.getAbsolutePath() + File.separator);
	}
	
	@Override
	public boolean reInitFolders() {
		String oldSDPath = externalRemovableSDPath;
		setExternalRemovableSDPath();
		// If the card path is unchanged, the parent decides the result; if it changed, the folder
		// lists are rebuilt at once and true is returned.
		if((oldSDPath == null && externalRemovableSDPath == null) || TextUtils.equals(oldSDPath, externalRemovableSDPath))
			return super.reInitFolders();
		else {
			initFolderInfo();
			return true;
		}
	}

}
