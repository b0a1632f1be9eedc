/*
 * HTC One configuration that enables RTL adjustment, registers contact fields to ignore, and
 * replaces the media lists with internal SD card folders plus a created AudioBackup folder.
 */
package com.galravo.backup.AppLogic;

import com.galravo.backup.AppData.DBconstans;

public class HTC_One_New extends HTC{
	
	public HTC_One_New(){
		super();
		this.token = "HTC_One New";
		isToPerformRtlTextAdjustment = true;
		
		// The content type is concatenated into a string to form the map key, and the field
		// entries are passed exactly as given.
		addFieldsToIgnoreMap(""+DBconstans.ContentType.Contact, new String[]{"1:16","1:17","1:18","1:24","1:48","1:80","1:81","1:82","1:144","10:16","11:16","12:16","13:16","14:16","17:16","19:16","20:131089","20:131090","20:131096","50:18","50:24"});
	}

	@Override
	protected void initFolderInfo(){
		
		customCreatedFolders = new String[]{"AudioBackup/"};
		
		imageFileRoots = new String[]{getSdCardPath()};
		imageFilePaths = new String[]{getSdCardPath() + "DCIM/100MEDIA/"};
		
		audioFileRoots = new String[]{getSdCardPath()};
		audioFilePaths = new String[]{getSdCardPath() + "My Documents/My Recordings/"};
		
		videoFileRoots = new String[]{getSdCardPath()};
		videoFilePaths = new String[]{getSdCardPath() + "DCIM/100MEDIA/"};
	}
}
