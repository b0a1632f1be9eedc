/*
 * HTC 10 configuration that looks up the removable card at run time and adds its camera and
 * recordings folders to the HTC lists; reInitFolders re-reads the card path and rebuilds the lists
 * only when the path changed.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

import com.galravo.backup.utils.ExternalStorageUtils;

import java.io.File;

public class HTC10 extends HTC{

	public HTC10()
	{
		super();
		this.token = "HTC 10";
	}
	
	@Override
	protected void initDBConstants() 
	{
		super.initDBConstants();
		accountDescIdSet = new int[]{0, 1, 2, 22, 23, 24};
		accountNotSupportedDescSet = new int[]{23, 24};
	}
	
	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		// With no card found, only the internal SD card folders stay.
		if (!TextUtils.isEmpty(externalRemovableSDPath)) {
			imageFileRoots = appendPaths(imageFileRoots, new String[]{externalRemovableSDPath});
			imageFilePaths = appendPaths(imageFilePaths, new String[]{externalRemovableSDPath + "DCIM/100MEDIA/"});

			videoFileRoots = appendPaths(videoFileRoots, new String[]{externalRemovableSDPath});
			videoFilePaths = appendPaths(videoFilePaths, new String[]{externalRemovableSDPath + "DCIM/100MEDIA/"});

			audioFileRoots = appendPaths(audioFileRoots, new String[]{externalRemovableSDPath});
			audioFilePaths = appendPaths(audioFilePaths, new String[]{externalRemovableSDPath + "My Documents/My Recordings/"});
		}
	}

	@Override
	protected void setExternalRemovableSDPath() 
	{
		File extCard = ExternalStorageUtils.getExternalRemovableSDCardPath(true);
		// A trailing separator is added if missing, so /mnt/card becomes /mnt/card/ and the folder
		// suffixes join directly.
		externalRemovableSDPath = (extCard == null ? null : 
				(extCard.getAbsolutePath().endsWith(File.separator) ? extCard.getAbsolutePath() : extCard.getAbsolutePath() + File.separator));
	}
	
	@Override
	public boolean reInitFolders()
	{
		String oldExternalCard = externalRemovableSDPath;
		
		// The new path must be stored before initFolderInfo runs, because that method builds the
		// lists from this field.
		setExternalRemovableSDPath();
		
		if (!(oldExternalCard == null && externalRemovableSDPath == null) && !TextUtils.equals(oldExternalCard, externalRemovableSDPath)) {
			initFolderInfo();
			return true;
		}

		return super.reInitFolders();
	}
}
