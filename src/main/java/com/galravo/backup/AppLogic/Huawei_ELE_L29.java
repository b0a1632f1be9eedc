/*
 * Huawei ELE-L29 configuration: the VTR-L29 lists, with a Sounds folder added to the audio lists
 * on internal storage and also on the card when a card path is known.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

public class Huawei_ELE_L29 extends Huawei_VTR_L29 {

	public Huawei_ELE_L29(){
		super();
		this.token = "HUAWEI ELE_L29";
	}
	
	@Override
	protected void initFolderInfo()
	{
		super.initFolderInfo();
		
		audioFileRoots = appendPaths(audioFileRoots, new String[]{getSdCardPath()});
		audioFilePaths = appendPaths(audioFilePaths, new String[]{getSdCardPath() + "Sounds/"});

		if (!TextUtils.isEmpty(externalRemovableSDPath)) {
			audioFileRoots = appendPaths(audioFileRoots, new String[]{externalRemovableSDPath});
			audioFilePaths = appendPaths(audioFilePaths, new String[]{externalRemovableSDPath + "Sounds/"});
		}
	}
}
