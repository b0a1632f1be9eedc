/*
 * Idol Mini profile whose primary root is sdcard1 and whose removable root is sdcard0, the reverse
 * of the sibling Alcatel profiles. Folder setup adds camera, recording and video paths on the
 * removable root plus Recording/ on the primary one. The profile reports that it cannot work
 * without an external card.
 */
package com.galravo.backup.AppLogic;

public class Alcatel_IdolMini extends Alcatel {

	public Alcatel_IdolMini() {
		token = "ONE TOUCH 6012A";
		isToPerformRtlTextAdjustment=true;

		calendarAccountName = "PC Sync";
		calendarAccountType = "LOCAL";

		setSdCardPath("/storage/sdcard1/");

	}

	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();

		imageFileRoots = appendPaths(imageFileRoots,new String[] { externalRemovableSDPath });
		imageFilePaths = appendPaths(imageFilePaths,new String[] { externalRemovableSDPath + "DCIM/Camera/" });

		audioFileRoots = appendPaths(audioFileRoots,new String[] { externalRemovableSDPath });
		audioFilePaths = appendPaths(audioFilePaths,new String[] { externalRemovableSDPath + "Recording/" });

		// Adds Recording/ under the primary root alongside the inherited AudioBackup/ entry and
		// the removable Recording/ entry, each paired with its own root.
		audioFileRoots = appendPaths(audioFileRoots,new String[] { getSdCardPath() });
		audioFilePaths = appendPaths(audioFilePaths,new String[] { getSdCardPath() + "Recording/" });

		videoFileRoots = appendPaths(videoFileRoots,new String[] { externalRemovableSDPath });
		videoFilePaths = appendPaths(videoFilePaths,new String[] { externalRemovableSDPath + "DCIM/Camera/" });

	}

	@Override
	public boolean isCanWorkWithoutExtSD() {
		return false;
	}

	@Override
	protected void setExternalRemovableSDPath() {
		externalRemovableSDPath = "/storage/sdcard0/";

	}

}
