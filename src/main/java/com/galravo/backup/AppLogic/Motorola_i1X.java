/*
 * Describes the i1X: it adds the primary card root as both an audio root and an audio path.
 */
package com.galravo.backup.AppLogic;

public class Motorola_i1X extends IdenDefConfig {
	
	public Motorola_i1X() {
		token = "I1X";
	}

	@Override
	protected void initFolderInfo(){
		super.initFolderInfo();
		
		audioFileRoots = appendPaths(audioFileRoots, getSdCardPath());
		// The card root itself is searched as an audio folder, not a subfolder under it.
		audioFilePaths = appendPaths(audioFilePaths, getSdCardPath());
	}
}
