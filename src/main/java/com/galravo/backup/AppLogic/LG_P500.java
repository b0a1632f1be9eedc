/*
 * Describes the LG-P500: its phone calendar account, its account description ids, and an extra
 * voice recorder folder on the primary card.
 */
package com.galravo.backup.AppLogic;

public class LG_P500 extends DefConfig {

	public LG_P500() {
		token = "LG-P500";
		calendarAccountName = "Phone";
		calendarAccountType = "com.mobileleader.sync";
	}

	@Override
	protected void initDBConstants() {
		super.initDBConstants();
		accountDescIdSet = new int[] {0, 2, 14};
	}

	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		// Added to the parent's lists, so the default audio locations are still searched.
		audioFileRoots = appendPaths(audioFileRoots, getSdCardPath());
		audioFilePaths = appendPaths(audioFilePaths, getSdCardPath() + "VoiceRecorder/");
	}
}
