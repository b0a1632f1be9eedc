/*
 * Huawei VTR-L29 configuration: it inherits the P7-L10 card lookup and reinit logic but builds its
 * own camera and recordings lists, skipping the Y300 additions.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

public class Huawei_VTR_L29 extends Huawei_P7_L10 {

	public Huawei_VTR_L29(){
		super();
		this.token = "HUAWEI VT-L29";
	}
	
	@Override
	protected void initFolderInfo()
	{
		// This is set here too, because this override does not call the P7-L10 version that
		// normally sets it.
		setSdCardPath("/storage/emulated/0");
		
		// Image, video and audio lists are replaced.
		imageFileRoots = new String[]{getSdCardPath()};
		imageFilePaths = new String[]{getSdCardPath() + "DCIM/Camera/"};
		
		videoFileRoots = new String[]{getSdCardPath()};
		videoFilePaths = new String[]{getSdCardPath() + "DCIM/Camera/"};

		audioFileRoots = new String[]{getSdCardPath()};
		audioFilePaths = new String[]{getSdCardPath() + "Recordings/"};

		// Card folders are added only when a card path was found, so a missing card leaves only
		// the internal entries.
		if (!TextUtils.isEmpty(externalRemovableSDPath)) {

			imageFileRoots = appendPaths(imageFileRoots, new String[]{externalRemovableSDPath});
			imageFilePaths = appendPaths(imageFilePaths, new String[]{externalRemovableSDPath + "DCIM/Camera/"});

			audioFileRoots = appendPaths(audioFileRoots, new String[]{externalRemovableSDPath});
			audioFilePaths = appendPaths(audioFilePaths, new String[]{externalRemovableSDPath + "Recordings/"});

			videoFileRoots = appendPaths(videoFileRoots, new String[]{externalRemovableSDPath});
			videoFilePaths = appendPaths(videoFilePaths, new String[]{externalRemovableSDPath + "DCIM/Camera/"});
		}
	}
}
