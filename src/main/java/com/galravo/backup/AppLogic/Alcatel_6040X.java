/*
 * ONE TOUCH 6040X variant of Alcatel_InfinityPOP that pins the primary root to sdcard0 and the
 * removable root to sdcard1, and forces a media scan.
 */
package com.galravo.backup.AppLogic;

public class Alcatel_6040X extends Alcatel_InfinityPOP {

	public Alcatel_6040X() {
		token = "ONE TOUCH 6040X";

			}

	@Override
	protected void initFolderInfo() {
		// Must come before super.initFolderInfo(), whose arrays are all built from
		// getSdCardPath().
		setSdCardPath("/storage/sdcard0/");
		super.initFolderInfo();

	}

	@Override
	protected void setExternalRemovableSDPath() {
		externalRemovableSDPath = "/storage/sdcard1/";

	}

	@Override
	public boolean isToForceMediaScan() {
		return true;
	}
}
