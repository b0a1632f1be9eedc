/*
 * GiOnee profile: PC Sync local calendar account, its own account ids, Recording/ audio, camera
 * folders on the removable card when a path is set, and permission checks on every API level.
 */
package com.galravo.backup.AppLogic;

public class GiOnee extends DefConfig {

	public GiOnee() {
		token = "GiOnee";
		calendarAccountName = "PC Sync";
		calendarAccountType = "LOCAL";

	}
    @Override
    protected void initDBConstants() {
        super.initDBConstants();
        accountDescIdSet = new int[]{0,1,2,50,51,52};
        accountNotSupportedDescSet = new int[]{51,52};
    }

	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		// Replaces DefConfig's AudioBackup/ pair with Recording/ under the primary root.
		audioFileRoots = new String[] { getSdCardPath()};
		audioFilePaths = new String[] { getSdCardPath() + "Recording/"};
		// This tests for null rather than emptiness; the Gini subclasses set null when no
		// removable card is found.
		if(externalRemovableSDPath != null){
			audioFileRoots = appendPaths(audioFileRoots, new String[] { externalRemovableSDPath });
			audioFilePaths = appendPaths(audioFilePaths, new String[] { externalRemovableSDPath + "Recording/" });
			imageFileRoots = appendPaths(imageFileRoots, new String[] { externalRemovableSDPath });
			imageFilePaths = appendPaths(imageFilePaths, new String[] { externalRemovableSDPath + "DCIM/Camera/" });
			videoFileRoots = appendPaths(videoFileRoots, new String[] { externalRemovableSDPath });
			videoFilePaths = appendPaths(videoFilePaths, new String[] { externalRemovableSDPath + "DCIM/Camera/" });
		}
	}

	@Override
	public boolean isToVerifyPermissions() {
		// Unlike DefConfig, this does not depend on the API level.
		return true;
	}

}
