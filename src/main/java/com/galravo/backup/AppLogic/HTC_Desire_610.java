/*
 * HTC Desire 610 configuration with a fixed internal path and a fixed removable card path; it adds
 * the card's recordings, 100MEDIA and Camera folders after the HTC lists.
 */
package com.galravo.backup.AppLogic;

public class HTC_Desire_610 extends HTC{
		
	public HTC_Desire_610()
	{
		super();
		this.token = "HTC_Desire_610";
	}
		
	@Override
	protected void initFolderInfo()
	{	
		// This is set before the HTC lists are built, because they are derived from
		// getSdCardPath().
		setSdCardPath("/storage/emulated/0/");
		super.initFolderInfo();
		
		audioFileRoots = appendPaths(audioFileRoots, new String[]{externalRemovableSDPath});
		audioFilePaths = appendPaths(audioFilePaths, new String[]{externalRemovableSDPath + "My Documents/My Recordings/"});
		
		// The root repeats once per path so that both lists stay aligned by index.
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
