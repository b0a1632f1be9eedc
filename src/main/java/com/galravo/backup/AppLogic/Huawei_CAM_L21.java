/*
 * Huawei CAM-L21 configuration built on G510: it keeps the phone calendar account, uses its own
 * account id sets, and rebuilds the media lists from scratch. On API 23 and above, the removable
 * card path is looked up at run time, and reInitFolders rebuilds the lists when that path changes.
 * Below 23, both steps fall back to G510 and its fixed card path.
 */
package com.galravo.backup.AppLogic;

import android.os.Build;
import android.text.TextUtils;

import com.galravo.backup.utils.ExternalStorageUtils;

import java.io.File;

public class Huawei_CAM_L21 extends Huawei_G510 
{
	public Huawei_CAM_L21()
	{
		super();
		this.token = "Huawei CAM-L21";
		isToPerformRtlTextAdjustment = true;
		calendarAccountName = "Phone";
		calendarAccountType = "com.android.huawei.phone";
	}
	
	@Override
	protected void initDBConstants() 
	{
		super.initDBConstants();
		
		accountDescIdSet = new int[]{0, 1, 2, 42, 53, 57};
		accountNotSupportedDescSet = new int[]{53, 57};
	}
	
	@Override
	protected void initFolderInfo() 
	{
		// No G510 list is inherited here; everything is set in this method and then extended with
		// the card folders if a card path is known.
		audioFileRoots = new String[]{getSdCardPath()};
		audioFilePaths = new String[]{getSdCardPath() + "Recordings/"};
		imageFileRoots = new String[]{getSdCardPath()};
		imageFilePaths = new String[]{getSdCardPath() + "DCIM/Camera/"};
		videoFileRoots = new String[]{getSdCardPath()};
		videoFilePaths = new String[]{getSdCardPath() + "DCIM/Camera/"};
		
		if (TextUtils.isEmpty(externalRemovableSDPath)) {
			return;
		}
		
		imageFileRoots = appendPaths(imageFileRoots, new String[]{externalRemovableSDPath});
		imageFilePaths = appendPaths(imageFilePaths, new String[]{externalRemovableSDPath + "DCIM/Camera/"});

		audioFileRoots = appendPaths(audioFileRoots, new String[]{externalRemovableSDPath});
		audioFilePaths = appendPaths(audioFilePaths, new String[]{externalRemovableSDPath + "Recordings/"});

		videoFileRoots = appendPaths(videoFileRoots, new String[]{externalRemovableSDPath});
		videoFilePaths = appendPaths(videoFilePaths, new String[]{externalRemovableSDPath + "DCIM/Camera/"});
	}

	@Override
	protected void setExternalRemovableSDPath() 
	{
		if (Build.VERSION.SDK_INT >= 23) {
			File extCard = ExternalStorageUtils.getExternalRemovableSDCardPath(true);
			// A trailing separator is added when missing, so /mnt/card becomes /mnt/card/ and
			// suffixes such as DCIM/Camera/ join correctly.
			externalRemovableSDPath = (extCard == null ? null : 
					(extCard.getAbsolutePath().endsWith(File.separator) ? extCard.getAbsolutePath() : extCard.getAbsolutePath() + File.separator));
		}
		else {
			super.setExternalRemovableSDPath();
		}
	}
	
	@Override
	public boolean reInitFolders()
	{
		if (Build.VERSION.SDK_INT >= 23) {
			String oldExternalCard = externalRemovableSDPath;
			
			setExternalRemovableSDPath();
			
			// An unchanged path, where both null also counts as unchanged, leaves the lists as
			// they are and defers to the inherited reInitFolders.
			if ((oldExternalCard == null && externalRemovableSDPath == null) || TextUtils.equals(oldExternalCard, externalRemovableSDPath)) {
				return super.reInitFolders();
			}
			else {
				initFolderInfo();
				return true;
			}
		}
		
		return super.reInitFolders();
	}

}
