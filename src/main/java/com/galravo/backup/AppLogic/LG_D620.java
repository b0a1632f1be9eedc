/*
 * Builds the whole folder layout from scratch instead of extending LG_D802's, so none of the
 * parent's folder entries survive. Internal storage gives one camera folder for images and video
 * and two audio folders. When a removable card path is set, the same folders on the card are
 * appended, with one root per path.
 */
package com.galravo.backup.AppLogic;

import com.galravo.backup.utils.Utils;

public class LG_D620 extends LG_D802
{
	public LG_D620() {
		super();
		token = "LG-D683";
	}

	@Override
	protected void setExternalRemovableSDPath() {
		externalRemovableSDPath = "/storage/external_SD/";
	}
	
	@Override
	protected void initFolderInfo()
	{
		customCreatedFolders = new String[] {"AudioBackup/"};
		
		imageFileRoots = new String[] {getSdCardPath()};
		imageFilePaths = new String[] {getSdCardPath() + "DCIM/Camera/"};

		audioFileRoots = new String[] {getSdCardPath(), getSdCardPath()};
		audioFilePaths = new String[] {getSdCardPath() + "VoiceRecorder/my_sounds/", getSdCardPath() + "AudioBackup/"};
		
		videoFileRoots = new String[] {getSdCardPath()};
		videoFilePaths = new String[] {getSdCardPath() + "DCIM/Camera/"};

		// A null or empty card path skips the card entries, leaving only internal storage: one
		// image, two audio and one video entry.
		if (!Utils.isNullOrEmpty(externalRemovableSDPath))
		{
			imageFileRoots = appendPaths(imageFileRoots, new String [] {externalRemovableSDPath});
			imageFilePaths = appendPaths(imageFilePaths, new String [] {externalRemovableSDPath + "DCIM/Camera/"});

			audioFileRoots = appendPaths(audioFileRoots, new String [] {externalRemovableSDPath, externalRemovableSDPath});
			audioFilePaths = appendPaths(audioFilePaths, new String [] {externalRemovableSDPath + "VoiceRecorder/my_sounds/", externalRemovableSDPath + "AudioBackup/"});
			
			videoFileRoots = appendPaths(videoFileRoots, new String [] {externalRemovableSDPath});
			videoFilePaths = appendPaths(videoFilePaths, new String [] {externalRemovableSDPath + "DCIM/Camera/"});
		}
		
	}

}
