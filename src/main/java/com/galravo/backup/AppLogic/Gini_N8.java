/*
 * Gini N8 profile that finds the removable card at runtime and rebuilds its folder lists when that
 * card's path changes.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

import com.galravo.backup.utils.ExternalStorageUtils;

import java.io.File;

public class Gini_N8 extends GiOnee {

	public Gini_N8() {
		token = "Gini N8";
		calendarAccountName = "PC Sync";
		calendarAccountType = "LOCAL";

	}
	@Override
	protected void setExternalRemovableSDPath() {
		File f = ExternalStorageUtils.getExternalRemovableSDCardPath(false);

		// Null when no card is found; otherwise the absolute path is made to end in a separator,
		// so appended names such as Recording/ form full paths.
		externalRemovableSDPath = f == null ? null: f.getAbsolutePath().endsWith(File.separator) ? f
				.getAbsolutePath() : f.getAbsolutePath() + File.separator;

	}
	@Override
	public boolean reInitFolders(){
		String previous = externalRemovableSDPath;
		setExternalRemovableSDPath();
		// TextUtils.equals is also true for two nulls; an unchanged path defers to DefConfig,
		// which returns false.
		if((previous == null && externalRemovableSDPath == null) || TextUtils.equals(previous, externalRemovableSDPath)){
			return super.reInitFolders();
		}

		// If the path changed, for example because the card was removed, the folders are rebuilt,
		// GiOnee's null check drops the card entries, and true reports the rebuild.
		initFolderInfo();
		return true;

	}

}
