/*
 * Keeps LG_H870's layout but points audio at the AudioRecorder folder, on internal storage and on
 * the card when one is present.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

public class LG_H930 extends LG_H870 {

	public LG_H930() {
		super();
		token = "LG-H930";
	}

	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();

		// Replaces only the paths. The parent's audio roots still match in count: one without a
		// card, two with one.
		audioFilePaths = new String [] {getSdCardPath() + "AudioRecorder/my_sounds/"};
		
		if (TextUtils.isEmpty(externalRemovableSDPath)) {
			return;
		}

		audioFilePaths = appendPaths(audioFilePaths, new String [] {externalRemovableSDPath + "AudioRecorder/my_sounds/"});
	}
}
