/*
 * OneTouch Pop variant of Alcatel_IdolUltra with sdcard1 as primary and sdcard0 as removable,
 * Recording/ on both, and no running without an external card.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

public class Alcatel_OneTouchPop extends Alcatel_IdolUltra {

     public Alcatel_OneTouchPop() {
		token = "ALCATEL ONE TOUCH 6033M";
	}
     
     @Override
     protected void initFolderInfo() {
    	 // Set first so IdolUltra's getSdCardPath()-based arrays use sdcard1.
    	 setSdCardPath("/storage/sdcard1/");
    	super.initFolderInfo();
    	if(!TextUtils.isEmpty(externalRemovableSDPath)){
			audioFileRoots = appendPaths(audioFileRoots, new String[] { externalRemovableSDPath });
			audioFilePaths = appendPaths(audioFilePaths, new String[] { externalRemovableSDPath + "Recording/" });
    	}
	}
     @Override
     protected void setExternalRemovableSDPath() {
    	 externalRemovableSDPath = "/storage/sdcard0/";
     }
     
     @Override
     public boolean isCanWorkWithoutExtSD() {
    	 return false;
     }
}
