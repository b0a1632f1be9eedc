/*
 * Huawei Y300 configuration: phone calendar account, RTL adjustment, keep-alive off, its own
 * account id sets, and a fixed removable card path. Its folder setup extends the inherited lists
 * with a Recordings folder and, when a card path is set, with the card's camera, recordings and
 * AudioBackup folders.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

public class Huawei_Y300 extends Huawei {

	public Huawei_Y300()
	{
		super();
		this.token = "Huawei Y300-0151";
		isToPerformRtlTextAdjustment = true;
		calendarAccountName = "Phone";
		calendarAccountType = "com.android.huawei.phone";
	}
	
	@Override
	protected void initFolderInfo()
	{	
		super.initFolderInfo();
		
		audioFileRoots = appendPaths(audioFileRoots, new String[]{getSdCardPath()});
		audioFilePaths = appendPaths(audioFilePaths, new String[]{getSdCardPath() + "Recordings/"});		

		// Subclasses that look the card up at run time can leave the path null, and that skips the
		// card folders.
		if (!TextUtils.isEmpty(externalRemovableSDPath)) {

			imageFileRoots = appendPaths(imageFileRoots, new String[]{externalRemovableSDPath});
			imageFilePaths = appendPaths(imageFilePaths, new String[]{externalRemovableSDPath + "DCIM/Camera/"});

			audioFileRoots = appendPaths(audioFileRoots, new String[]{externalRemovableSDPath, externalRemovableSDPath});
			audioFilePaths = appendPaths(audioFilePaths, new String[]{externalRemovableSDPath + "Recordings/", externalRemovableSDPath + "AudioBackup/"});

			videoFileRoots = appendPaths(videoFileRoots, new String[]{externalRemovableSDPath});
			videoFilePaths = appendPaths(videoFilePaths, new String[]{externalRemovableSDPath + "DCIM/Camera/"});
		}
	}

	@Override
	protected void setExternalRemovableSDPath() 
	{
		// The trailing slash is needed because folder names are concatenated directly onto this
		// path.
		externalRemovableSDPath = "/storage/sdcard1/";
	}

	@Override
	protected void initDBConstants() 
	{
		super.initDBConstants();
		accountDescIdSet = new int[]{0, 1, 2, 42, 43, 53};
		accountNotSupportedDescSet = new int[]{43, 53, 57};
	}
	
	@Override
	public boolean isToUseKeepAliveInFiles() 
	{
		return false;
	}
}
