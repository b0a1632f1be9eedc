/*
 * HTC One M8 configuration: internal storage is fixed before the HTC lists are built, and a fixed
 * removable card path adds recordings, 100MEDIA and Camera folders.
 */
package com.galravo.backup.AppLogic;

public class HTC_ONE_M8 extends HTC{
		
	public HTC_ONE_M8()
	{
		super();
		this.token = "HTC One_M8";
	}
	
	@Override
	protected void initFolderInfo() {
		// This must come before super.initFolderInfo(), which concatenates getSdCardPath() into
		// each folder entry.
		setSdCardPath("/storage/emulated/0/");
		super.initFolderInfo();

		audioFileRoots = appendPaths(audioFileRoots, new String[]{externalRemovableSDPath});
		audioFilePaths = appendPaths(audioFilePaths, new String[]{externalRemovableSDPath + "My Documents/My Recordings/"});

		// The card has two image and video folders, so the root is listed twice to keep roots and
		// paths aligned by index.
		imageFileRoots = appendPaths(imageFileRoots, new String[]{externalRemovableSDPath, externalRemovableSDPath});
		imageFilePaths = appendPaths(imageFilePaths, new String[]{externalRemovableSDPath + "DCIM/100MEDIA/", externalRemovableSDPath + "DCIM/Camera/"});

		videoFileRoots = appendPaths(videoFileRoots, new String[]{externalRemovableSDPath, externalRemovableSDPath});
		videoFilePaths = appendPaths(videoFilePaths, new String[]{externalRemovableSDPath + "DCIM/100MEDIA/", externalRemovableSDPath + "DCIM/Camera/"});
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		
		externalRemovableSDPath = "/storage/ext_sd/"; 
	}
}
