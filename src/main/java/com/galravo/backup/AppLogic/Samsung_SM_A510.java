/*
 * Samsung_GT variant with a "My calendar" local account and audio lists replaced outright. Dates
 * with no year get a placeholder year before the inherited parser runs.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;

/**
 * Container of implementation of "Samsung SM-A510F " device
 */
public class Samsung_SM_A510 extends Samsung_GT {
	public Samsung_SM_A510() {
		token = "SM_A510";
		calendarAccountName = "My calendar";
		calendarAccountType = "LOCAL";
	}
	
	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();

		// Replaces the inherited audio lists rather than appending to them: four roots, paired by
		// position with Sounds and Voice Recorder on the internal card and then on the removable
		// card.
		audioFileRoots = new String[]{ getSdCardPath(), getSdCardPath(), getExternalRemovableSDPath(), getExternalRemovableSDPath() };
		audioFilePaths = new String[]{ getSdCardPath() + "Sounds/", getSdCardPath() + "Voice Recorder/",
				getExternalRemovableSDPath() + "Sounds/", getExternalRemovableSDPath() + "Voice Recorder/" };
	}
	
	@Override
	protected void setExternalRemovableSDPath() {
		externalRemovableSDPath = "/storage/extSdCard/";
	}
	
	@Override
	public Date processOutDate(String strDate) throws ParseException {
		// A date with no year such as "--03-15" becomes "2000-03-15", so the inherited parser gets
		// a full date. Null or empty input passes through unchanged.
		if (!TextUtils.isEmpty(strDate) && strDate.startsWith("--")){
			strDate = strDate.replaceFirst("--", "2000-");
		}
		return super.processOutDate(strDate);
	}
}
