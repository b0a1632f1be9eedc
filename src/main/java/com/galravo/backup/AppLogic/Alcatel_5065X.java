/*
 * TCL 5065X profile on top of Alcatel_IdolUltra, with a local calendar account, its own account
 * description ids, and sdcard0 and sdcard1 as the primary and removable roots.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

public class Alcatel_5065X extends Alcatel_IdolUltra{

	public Alcatel_5065X() {
		token = "TCL 5065X";

		calendarAccountName = "Local";
		calendarAccountType = "LOCAL";


	}

	@Override
	protected void initDBConstants() {
		super.initDBConstants();
		accountDescIdSet = new int[]{0,1,2,39,40};
		accountNotSupportedDescSet = new int[]{40};
	}
	@Override
	protected void initFolderInfo() {
		 // Set before super.initFolderInfo() so every getSdCardPath()-based path built up the
		 // chain uses sdcard0.
		 setSdCardPath("/storage/sdcard0/");
		super.initFolderInfo();
		// Recordings on the removable card are added only when its path is non-empty.
		if(!TextUtils.isEmpty(externalRemovableSDPath)){
			audioFileRoots = appendPaths(audioFileRoots, new String[] { externalRemovableSDPath });
			audioFilePaths = appendPaths(audioFilePaths, new String[] { externalRemovableSDPath + "Recording/" });
		}
	}

	@Override
	protected void setExternalRemovableSDPath() {
		externalRemovableSDPath = "/storage/sdcard1/";
	}

}
