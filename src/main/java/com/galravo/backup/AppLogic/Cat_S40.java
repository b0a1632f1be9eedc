/*
 * Cat S40 profile over Google with its own account ids, the calendar inform alert, and sdcard1 as
 * the removable root. Folder setup lists SoundRecorder/ and Music/ as audio folders under the
 * primary root and, when a removable path is set, under that root too, along with its camera
 * folder for images and video.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

public class Cat_S40 extends Google {

     public Cat_S40() {
              token = "Cat S40";
     }

    @Override
    protected void initDBConstants() {
        super.initDBConstants();
        accountDescIdSet = new int[]{0,39,56};
        accountNotSupportedDescSet = new int[]{56};
    }
	@Override
	public boolean isToShowCalendarInformAlert() {
		return true;
	}
     @Override
     protected void initFolderInfo() {
    	super.initFolderInfo();
    	 	 // Replaces the inherited audio arrays before appending, so no earlier audio entries
    	 	 // survive.
    	 	 audioFileRoots = new String[] { getSdCardPath()};
    	 	 audioFilePaths = new String[] { getSdCardPath() + "SoundRecorder/"};

    	 	 // The root repeats because roots and paths are paired by index, so each folder needs
    	 	 // its own root entry.
    	 	 audioFileRoots = appendPaths(audioFileRoots,new String[] { getSdCardPath() });
    	 	 audioFilePaths = appendPaths(audioFilePaths, new String[] { getSdCardPath() + "Music/" });

       		// With a card present, four audio root/path pairs are passed in total: primary
       		// SoundRecorder/, primary Music/, card SoundRecorder/, card Music/.
       		if(!TextUtils.isEmpty(externalRemovableSDPath)){
       			    audioFileRoots = appendPaths(audioFileRoots, new String[] { externalRemovableSDPath });
       			    audioFilePaths = appendPaths(audioFilePaths, new String[] { externalRemovableSDPath + "SoundRecorder/"});

       			 audioFileRoots = appendPaths(audioFileRoots,new String[] { externalRemovableSDPath });
      			 audioFilePaths = appendPaths(audioFilePaths,new String[] { externalRemovableSDPath + "Music/"});


       			 imageFileRoots = appendPaths(imageFileRoots, new String[] { externalRemovableSDPath });
       			 imageFilePaths = appendPaths(imageFilePaths, new String[] { externalRemovableSDPath + "DCIM/Camera/" });
      			 videoFileRoots = appendPaths(videoFileRoots, new String[] { externalRemovableSDPath });
      			 videoFilePaths = appendPaths(videoFilePaths, new String[] { externalRemovableSDPath + "DCIM/Camera/" });

       		}

 	}

    @Override
    protected void setExternalRemovableSDPath() {
    	externalRemovableSDPath = "/storage/sdcard1/";
    }
}
