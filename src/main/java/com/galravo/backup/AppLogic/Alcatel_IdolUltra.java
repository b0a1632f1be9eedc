/*
 * Idol Ultra profile that several Alcatel variants extend: PC Sync local calendar account, contact
 * fields to ignore, Recording/ as the only primary audio folder, camera folders on the removable
 * card when a path is present, and flags for the email custom field issue, SMS thread ids and no
 * file keep-alive.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

import com.galravo.backup.AppData.DBconstans;

public class Alcatel_IdolUltra extends Alcatel {

	public Alcatel_IdolUltra() {
		token = "ALCATEL ONE TOUCH 6033M";
		isToPerformRtlTextAdjustment=true;

		calendarAccountName = "PC Sync";
		calendarAccountType = "LOCAL";
		
	// These are the same three names DefConfig adds; addFieldsToIgnoreMap skips names already
	// listed, so this changes the map only when DefConfig's API-level check left them out.
	addFieldsToIgnoreMap("" + DBconstans.ContentType.Contact, 
				new String[] { "20:131089", "20:131090" ,
				"20:131096"      });

	}

	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		// Replaces DefConfig's AudioBackup/ pair with Recording/ under the primary root.
		audioFileRoots = new String[] { getSdCardPath() };
		audioFilePaths = new String[] { getSdCardPath() + "Recording/" };
		// The camera entries on the card are appended only when its path is non-empty.
		if(!TextUtils.isEmpty(externalRemovableSDPath)){
		imageFileRoots = appendPaths(imageFileRoots, new String[] { externalRemovableSDPath });
		imageFilePaths = appendPaths(imageFilePaths, new String[] { externalRemovableSDPath + "DCIM/Camera" });
		videoFileRoots = appendPaths(videoFileRoots, new String[] { externalRemovableSDPath });
		videoFilePaths = appendPaths(videoFilePaths, new String[] { externalRemovableSDPath + "DCIM/Camera" });
		}
	}
	@Override
	public boolean isEmailCustomFieldIssue() {
		return true;
	}
	@Override
	public boolean isToUseKeepAliveInFiles() {
		return false;
	}
	@Override
	public boolean isToUseThreadIDWithSMSID() {
		return true;
	}
	@Override
	protected void initDBConstants() {
		super.initDBConstants();
		accountDescIdSet = new int[]{0,1,2,35,36};
		accountNotSupportedDescSet = new int[]{36};
	}

}
