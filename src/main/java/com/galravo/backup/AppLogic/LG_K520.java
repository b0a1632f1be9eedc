/*
 * Extends LG_D802's API-dependent folder lists with card folders found at runtime: one camera
 * folder for images and video, and two audio folders. reInitFolders looks the card up again and
 * rebuilds the lists only when its path changed; otherwise it defers to LG_D802.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

import com.galravo.backup.utils.ExternalStorageUtils;

import java.io.File;

public class LG_K520 extends LG_D802 {

	public LG_K520() {
		super();
		token = "LG-K520";
	}

	@Override
	public void initDBConstants() {

		super.initDBConstants();
	}

	@Override
	protected void initFolderInfo()
	{
		super.initFolderInfo();

		// Without a card path the lists are exactly LG_D802's.
		if (TextUtils.isEmpty(externalRemovableSDPath))
		{
			return;
		}

		imageFileRoots = appendPaths(imageFileRoots, new String [] {externalRemovableSDPath});
		imageFilePaths = appendPaths(imageFilePaths, new String [] {externalRemovableSDPath + "DCIM/Camera/"});

		// Two card audio folders, so the root is passed twice to keep roots and paths the same
		// length.
		audioFileRoots = appendPaths(audioFileRoots, new String [] {externalRemovableSDPath, externalRemovableSDPath});
		audioFilePaths = appendPaths(audioFilePaths, new String [] {externalRemovableSDPath + "VoiceRecorder/my_sounds/", externalRemovableSDPath + "AudioBackup/"});

		videoFileRoots = appendPaths(videoFileRoots, new String [] {externalRemovableSDPath});
		videoFilePaths = appendPaths(videoFilePaths, new String [] {externalRemovableSDPath + "DCIM/Camera/"});
	}

	@Override
	protected void setExternalRemovableSDPath()
	{
		File sdcard = ExternalStorageUtils.getExternalRemovableSDCardPath(true);
		// Null when no card is found. Otherwise this is the absolute path with a trailing
		// separator, e.g. /storage/abcd becomes /storage/abcd/.
		externalRemovableSDPath = (sdcard == null ? null :
				(sdcard.getAbsolutePath().endsWith(File.separator) ?
						sdcard.getAbsolutePath() :
						sdcard.getAbsolutePath() + File.separator));
	}

	@Override
	public boolean reInitFolders()
	{
		String oldExternalRemovableSDPath = externalRemovableSDPath;
		setExternalRemovableSDPath();
		if ((oldExternalRemovableSDPath == null && externalRemovableSDPath == null) ||
				TextUtils.equals(oldExternalRemovableSDPath, externalRemovableSDPath))
		{
			return super.reInitFolders();
		}
		else
		{
			// A changed card path rebuilds every list from the parent's base and returns true.
			initFolderInfo();
			return true;
		}
	}
}
