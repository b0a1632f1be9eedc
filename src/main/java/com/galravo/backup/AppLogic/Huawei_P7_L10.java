/*
 * Huawei P7-L10 configuration on top of Y300. Internal storage is fixed before the Y300 lists are
 * built. On API 23 and above, the card path is looked up at run time and re-read by reInitFolders,
 * which rebuilds the lists only when the path changed.
 */
package com.galravo.backup.AppLogic;

import android.os.Build;
import android.text.TextUtils;

import com.galravo.backup.utils.ExternalStorageUtils;

import java.io.File;

public class Huawei_P7_L10 extends Huawei_Y300 {

	public Huawei_P7_L10()
	{
		super();
		this.token = "HUAWEI P7-L10";
	}
	
	@Override
	protected void initFolderInfo() {
		// This is set first because the inherited folder setup reads getSdCardPath().
		setSdCardPath("/storage/emulated/0");
		super.initFolderInfo();
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		if (Build.VERSION.SDK_INT >= 23) {
			File extCard = ExternalStorageUtils.getExternalRemovableSDCardPath(true);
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
