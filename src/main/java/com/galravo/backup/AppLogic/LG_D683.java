/*
 * Uses LG_D802's folder lists and then, without any check, appends one image, audio and video
 * folder on the fixed card path that setExternalRemovableSDPath assigns.
 */
package com.galravo.backup.AppLogic;

public class LG_D683 extends LG_D802
{
	public LG_D683()
	{
		super();
		token = "LG-D683";
	}

	@Override
	protected void setExternalRemovableSDPath() 
	{
		externalRemovableSDPath = "/storage/external_SD/";
	}
	
	@Override
	protected void initFolderInfo()
	{
		super.initFolderInfo();
		
		// Root and path are appended together in each pair of calls, so the roots and paths arrays
		// stay aligned by index.
		imageFileRoots = appendPaths(imageFileRoots, new String [] {externalRemovableSDPath});
		imageFilePaths = appendPaths(imageFilePaths, new String [] {externalRemovableSDPath + "DCIM/100LGDSC/"});

		audioFileRoots = appendPaths(audioFileRoots, new String [] {externalRemovableSDPath});
		audioFilePaths = appendPaths(audioFilePaths, new String [] {externalRemovableSDPath + "VoiceRecorder/my_sounds/"});
		
		videoFileRoots = appendPaths(videoFileRoots, new String [] {externalRemovableSDPath});
		videoFilePaths = appendPaths(videoFilePaths, new String [] {externalRemovableSDPath + "DCIM/100LGDSC/"});
	}

}
