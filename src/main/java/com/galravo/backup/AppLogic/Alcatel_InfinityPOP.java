/*
 * Infinity POP profile with a PC Sync local calendar account, SMS thread ids, sdcard1 as the
 * removable root and its own account description ids. Its folder setup lists camera, recording and
 * video folders on both roots.
 */
package com.galravo.backup.AppLogic;

public class Alcatel_InfinityPOP extends Alcatel {

	public Alcatel_InfinityPOP() {
		token = "Infinity POP";
		isToPerformRtlTextAdjustment=true;

		calendarAccountName = "PC Sync";
		calendarAccountType = "LOCAL";

	}

	@Override
	protected void initFolderInfo() {
		// There is no super.initFolderInfo() call, so customCreatedFolders is not assigned here,
		// and each array holds exactly the primary entry followed by the removable one.
		imageFileRoots = new String[] { getSdCardPath(), externalRemovableSDPath };
		imageFilePaths = new String[] { getSdCardPath() + "DCIM/Camera/", externalRemovableSDPath + "DCIM/Camera/" };
		audioFileRoots = new String[] { getSdCardPath(), externalRemovableSDPath };
		audioFilePaths = new String[] { getSdCardPath() + "Recording/", externalRemovableSDPath + "Recording/" };
		videoFileRoots = new String[] { getSdCardPath(), externalRemovableSDPath };
		videoFilePaths = new String[] { getSdCardPath() + "DCIM/Camera/", externalRemovableSDPath + "DCIM/Camera/" };
	}

	@Override
	public boolean isToUseThreadIDWithSMSID() {
		return true;
	}

	@Override
	protected void setExternalRemovableSDPath() {
		externalRemovableSDPath = "/storage/sdcard1/";

	}

	@Override
	protected void initDBConstants() {
		super.initDBConstants();
		accountDescIdSet = new int[]{0,1,2,35,36};
		accountNotSupportedDescSet = new int[]{36};

	}

}
