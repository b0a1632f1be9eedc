/*
 * Idol 2S variant of Alcatel_IdolUltra with myrecorder/ recordings on both the primary root and
 * the sdcard1 removable root, and a smaller account id set.
 */
package com.galravo.backup.AppLogic;

public class Alcatel_Idol2S extends Alcatel_IdolUltra {

	public Alcatel_Idol2S() {
		token = "ALCATEL One Touch Idol 2S OT-6050Y";
	}

	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		// Replaces the inherited audio arrays outright, dropping IdolUltra's Recording/ entry;
		// roots and paths stay index-aligned, primary first.
		audioFileRoots = new String[] { getSdCardPath(), externalRemovableSDPath };
		audioFilePaths = new String[] { getSdCardPath() + "myrecorder/", externalRemovableSDPath + "myrecorder/" };
	}

	@Override
	protected void initDBConstants() {
		super.initDBConstants();
		accountDescIdSet = new int[]{0,1,39,40};
		accountNotSupportedDescSet = new int[]{40};
	}

	@Override
	protected void setExternalRemovableSDPath() {
		externalRemovableSDPath = "/storage/sdcard1/";

	}

}
