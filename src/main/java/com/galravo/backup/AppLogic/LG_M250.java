/*
 * Profile whose contact ignore list, account IDs and calendar identity match LG_D802's. Folder
 * lists are picked by API level and then extended with the removable card when one is found. The
 * card path comes from setExternalRemovableSDPath, which must run before initFolderInfo.
 * reInitFolders keeps that order and rebuilds only when the path changed.
 */
package com.galravo.backup.AppLogic;

import android.os.Build;
import android.text.TextUtils;

import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.utils.ExternalStorageUtils;

import java.io.File;

public class LG_M250 extends DefConfig
{
	public LG_M250()
	{
		super();
		token = "LG-D802";
		calendarAccountName = "Phone";
		calendarAccountType = "com.lge.sync";
		addFieldsToIgnoreMap(""+DBconstans.ContentType.Contact, new String[]{"1:17", "1:18", "1:24", "1:144", "1:80", "1:48", "1:82", "1:81", "20:131089", "20:131090", "20:131096"});
	}
	
	@Override
	protected void initDBConstants()
	{
		super.initDBConstants();
		
		accountDescIdSet = new int[] {0, 2, 29, 30, 33};
		
		// account descriptions that are not supported
		accountNotSupportedDescSet = new int[] {30, 33};
	}

	@Override
	protected void initFolderInfo() {
		// API 19 and above keeps the inherited image and video lists and replaces audio with one
		// voice recorder folder. Older versions set every list here and name AudioBackup/ as a
		// custom folder.
		if (Build.VERSION.SDK_INT > 18) {
			super.initFolderInfo();
			
			audioFileRoots = new String[] {getSdCardPath()};
			audioFilePaths = new String[] {getSdCardPath() + "VoiceRecorder/my_sounds/"};
		}
		else {
			customCreatedFolders = new String[] {"AudioBackup/"};
			
			imageFileRoots = new String[] {getSdCardPath()};
			imageFilePaths = new String[] {getSdCardPath() + "DCIM/Camera/"};

			audioFileRoots = new String[] {getSdCardPath()};
			audioFilePaths = new String[] {getSdCardPath() + "VoiceRecorder/my_sounds/"};
			
			videoFileRoots = new String[] {getSdCardPath()};
			videoFilePaths = new String[] {getSdCardPath() + "DCIM/Camera/"};
		}

		// An empty or null card path stops here with internal storage only, e.g. one image, one
		// audio and one video entry below API 19.
		if (TextUtils.isEmpty(externalRemovableSDPath)) {
			return;
		}
		
		imageFileRoots = appendPaths(imageFileRoots, new String [] {externalRemovableSDPath});
		imageFilePaths = appendPaths(imageFilePaths, new String [] {externalRemovableSDPath + "DCIM/Camera/"});

		// Two audio folders on the card, so the root is passed twice to keep roots and paths the
		// same length.
		audioFileRoots = appendPaths(audioFileRoots, new String [] {externalRemovableSDPath, externalRemovableSDPath});
		audioFilePaths = appendPaths(audioFilePaths, new String [] {externalRemovableSDPath + "VoiceRecorder/my_sounds/", externalRemovableSDPath + "AudioBackup/"});
		
		videoFileRoots = appendPaths(videoFileRoots, new String [] {externalRemovableSDPath});
		videoFilePaths = appendPaths(videoFilePaths, new String [] {externalRemovableSDPath + "DCIM/Camera/"});
	}

	@Override
	protected void setExternalRemovableSDPath() {
		// A null result means no card. Otherwise a missing trailing separator is added so folder
		// names can be joined directly.
		File sdcard = ExternalStorageUtils.getExternalRemovableSDCardPath(true);
		externalRemovableSDPath = (sdcard == null ? null :
				(sdcard.getAbsolutePath().endsWith(File.separator) ?
						sdcard.getAbsolutePath() :
						sdcard.getAbsolutePath() + File.separator));
	}

	@Override
	public boolean reInitFolders() {
		String oldExternalRemovableSDPath = externalRemovableSDPath;
		setExternalRemovableSDPath();
		// The same path, or null both times, keeps the current lists via the parent's
		// reInitFolders. Any change rebuilds them and returns true.
		if ((oldExternalRemovableSDPath == null && externalRemovableSDPath == null) ||
				TextUtils.equals(oldExternalRemovableSDPath, externalRemovableSDPath)) {
			return super.reInitFolders();
		}
		else {
			initFolderInfo();
			return true;
		}
	}
}
