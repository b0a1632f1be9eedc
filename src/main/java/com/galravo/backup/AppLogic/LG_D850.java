/*
 * Reuses LG_D620's folder layout but finds the removable card at runtime instead of using a fixed
 * path. reInitFolders reads the card path again and rebuilds the lists only when it changed.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

import com.galravo.backup.utils.ExternalStorageUtils;

import java.io.File;

public class LG_D850 extends LG_D620
{
	public LG_D850() {
		super();
		token = "LG-D850";
	}

	@Override
	protected void setExternalRemovableSDPath()
	{
		File sdcard = ExternalStorageUtils.getExternalRemovableSDCardPath(false);
		// No card leaves the path null, which LG_D620's initFolderInfo treats as no card.
		// Otherwise a trailing separator is ensured, e.g. /storage/abcd becomes /storage/abcd/.
		this.externalRemovableSDPath = (sdcard == null ? null :
						(sdcard.getAbsolutePath().endsWith(File.separator) ?
								sdcard.getAbsolutePath() :
								sdcard.getAbsolutePath() + File.separator));
	}

	@Override
	public boolean reInitFolders()
	{
		String oldExternalRemovableSDPath = externalRemovableSDPath;
		setExternalRemovableSDPath();
		if ((oldExternalRemovableSDPath == null && externalRemovableSDPath == null) ||
				TextUtils.equals(oldExternalRemovableSDPath, externalRemovableSDPath))
		{
			return super.reInitFolders();
		}
		else
		{
			initFolderInfo();
			return true;
		}
	}
}
