/*
 * Describes the LG-P768: its phone calendar account, the contact fields to skip, its account ids,
 * and folder lists that cover only the primary card and the external_sd subfolder.
 */
package com.galravo.backup.AppLogic;

import com.galravo.backup.AppData.DBconstans;

public class LG_P768 extends DefConfig {

	public LG_P768() {
		token = "LG-P768";
		calendarAccountName = "Phone";
		calendarAccountType = "com.lge.sync";
		
		// contact fields ignored on this device
		addFieldsToIgnoreMap(String.valueOf(DBconstans.ContentType.Contact),
						new String[] {
							"1:17",
							"1:18",
							"1:24",
							"1:144",
							"1:80",
							"1:48",
							"1:82",
							"1:81",
							"20:131089",
							"20:131090",
							"20:131096",
							"6:0",
								});
	}

	@Override
	protected void initDBConstants() {
		super.initDBConstants();
		// Ids 30 and 33 are both listed and marked as not supported, so the not-supported set
		// stays a subset of the id set.
		accountDescIdSet = new int[] {0, 2, 29, 30, 33};
		accountNotSupportedDescSet  = new int[] {30, 33};
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		// This must be set before initFolderInfo runs; otherwise Java string concatenation would
		// give entries such as "nullDCIM/100LGDSC/".
		externalRemovableSDPath = getSdCardPath() + "external_sd/";
	}

	@Override
	protected void initFolderInfo() {
		// The lists replace the parent's lists instead of extending them, and each one holds
		// exactly two entries: primary first, removable second.
		imageFileRoots = new String[]{ getSdCardPath(), externalRemovableSDPath };
	    imageFilePaths = new String[]{ getSdCardPath() + "DCIM/100LGDSC/", externalRemovableSDPath + "DCIM/100LGDSC/" };

		audioFileRoots = new String[]{ getSdCardPath() , externalRemovableSDPath };
		audioFilePaths = new String[]{ getSdCardPath() + "my_sounds/", externalRemovableSDPath + "my_sounds/" };

		videoFileRoots = new String[]{ getSdCardPath() , externalRemovableSDPath };
	    videoFilePaths = new String[]{ getSdCardPath() + "DCIM/100LGDSC/", externalRemovableSDPath + "DCIM/100LGDSC/" };
	}
}
