/*
 * Replaces LG_M250's folder layout with camera and HD audio recorder folders on internal storage,
 * plus the same folders on the removable card when one is found. The card path is looked up at
 * runtime. reInitFolders looks it up again, so a card that appears or disappears later rebuilds
 * the lists.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

import com.galravo.backup.utils.ExternalStorageUtils;

import java.io.File;

public class LG_H870 extends LG_M250 {

	public LG_H870() {
		super();
		token = "LG-H870";
	}

	@Override
	protected void initFolderInfo() {
		// An empty array rather than the parent's AudioBackup entry, so this profile lists no
		// custom folders.
		customCreatedFolders = new String[0];
		
		imageFileRoots = new String[] {getSdCardPath()};
		imageFilePaths = new String[] {getSdCardPath() + "DCIM/Camera/"};

		audioFileRoots = new String[] {getSdCardPath()};
		audioFilePaths = new String[] {getSdCardPath() + "HDAudioRecorder/my_sounds/"};
		
		videoFileRoots = new String[] {getSdCardPath()};
		videoFilePaths = new String[] {getSdCardPath() + "DCIM/Camera/"};

		// No card: each list stays at its single internal storage entry.
		if (TextUtils.isEmpty(externalRemovableSDPath)) {
			return;
		}
		
		imageFileRoots = appendPaths(imageFileRoots, new String [] {externalRemovableSDPath});
		imageFilePaths = appendPaths(imageFilePaths, new String [] {externalRemovableSDPath + "DCIM/Camera/"});

		audioFileRoots = appendPaths(audioFileRoots, new String [] {externalRemovableSDPath});
		audioFilePaths = appendPaths(audioFilePaths, new String [] {externalRemovableSDPath + "HDAudioRecorder/my_sounds/"});
		
		videoFileRoots = appendPaths(videoFileRoots, new String [] {externalRemovableSDPath});
		videoFilePaths = appendPaths(videoFilePaths, new String [] {externalRemovableSDPath + "DCIM/Camera/"});

	}

	@Override
	protected void setExternalRemovableSDPath() {
		// Unlike LG_M250, this passes false to the lookup. The result gets a trailing separator as
		// in the parent.
		File sdcard = ExternalStorageUtils.getExternalRemovableSDCardPath(false);
		this.externalRemovableSDPath = (sdcard == null ? null :
				(sdcard.getAbsolutePath().endsWith(File.separator) ?
						sdcard.getAbsolutePath() :
						sdcard.getAbsolutePath() + File.separator));
	}

	@Override
	public boolean reInitFolders() {
		String oldExternalRemovableSDPath = externalRemovableSDPath;
		setExternalRemovableSDPath();
		// An unchanged path, including null both times, defers to LG_M250's reInitFolders. A
		// changed path rebuilds all lists and returns true.
		if ((oldExternalRemovableSDPath == null && externalRemovableSDPath == null) ||
				TextUtils.equals(oldExternalRemovableSDPath, externalRemovableSDPath)) {
			return super.reInitFolders();
		} else {
			initFolderInfo();
			return true;
		}
	}
}
