/*
 * Reuses the Samsung_GT setup and changes only the token, the internal card path and a fixed
 * removable card path.
 */
package com.galravo.backup.AppLogic;

/**
 * Container of implementation of "Samsung SM-313F " device
 */
public class Samsung_SM_313F extends Samsung_GT {
	public Samsung_SM_313F() {
		token = "Samsung SM-313F";
	}
	
	@Override
	protected void initFolderInfo() {
		// Set before the inherited setup so that its getSdCardPath() calls see this path.
		setSdCardPath("/storage/emulated/0/");
		super.initFolderInfo();
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		externalRemovableSDPath = "/storage/extSdCard/";
	}
}
