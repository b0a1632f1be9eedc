/*
 * Default device profile that the other profiles build on: it fills the IConfig fields and answers
 * its flag methods with baseline values. The constructor sets text, calendar, orientation and
 * thumbnail defaults and the contact fields to ignore. The initDBConstants, initFolderInfo and
 * setExternalRemovableSDPath hooks supply account ids, DCIM/Camera and AudioBackup/ folders under
 * the primary root, and an API-dependent removable path. Subclasses override these hooks, usually
 * calling super first and then replacing or appending entries.
 */
package com.galravo.backup.AppLogic;

import android.content.pm.ActivityInfo;
import android.os.Build;

import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.utils.Utils;

import java.util.HashMap;

/**
 * Default device configuration.
 * Class can override any default method from {@link IConfig}*/
public class DefConfig extends IConfig {
	public DefConfig(){

		token = "DEFAULT_CONFIG";
		isToPerformRtlTextAdjustment=true;
		isExplicitShowOfCustomFoldersDialog = false;
        isToUseSummerTime = true;
        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		contactThumbnailMimeType = DBconstans.MimeType.i_jpg;
		calendarAccountName = null;
		calendarAccountType = null;
		calendarDisplayName = null;

		// Utils.toInt parses the legacy string SDK field; on API 5 (Eclair) and later, three
		// contact fields go into the ignore map.
		if(Utils.toInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR){
			addFieldsToIgnoreMap("" + DBconstans.ContentType.Contact, new String[] { "20:131089", "20:131090",
					"20:131096"

			});
		}

	}
	@Override
	protected void initDBConstants() {
		// Only the id set is given here; subclasses replace it whole and add
		// accountNotSupportedDescSet.
		accountDescIdSet = new int[]{0,2};
	}
    @Override
    protected void initFolderInfo() {
        // Each root pairs by index with the path of the same category below it.
        customCreatedFolders = new String[] { "AudioBackup/"};
        imageFileRoots = new String[] { getSdCardPath() };
        imageFilePaths = new String[] { getSdCardPath() + "DCIM/Camera/" };
        audioFileRoots = new String[] { getSdCardPath() };
        audioFilePaths = new String[] { getSdCardPath() + "AudioBackup/" };
        videoFileRoots = new String[] { getSdCardPath() };
        videoFilePaths = new String[] { getSdCardPath() + "DCIM/Camera/" };
    }

    @Override
	protected void setExternalRemovableSDPath(){

		// SDK_INT 19 and up gives /storage/sdcard1/; for example, API 18 falls through to
		// /storage/extSdCard/.
		if( Build.VERSION.SDK_INT > 18)
			externalRemovableSDPath = "/storage/sdcard1/";
		else
			externalRemovableSDPath = "/storage/extSdCard/";

	}

    @Override
    public boolean isCarPhone(){
        return false;
    }

	@Override
	public String getOverrideConfig() {
		// Also parses the legacy string SDK: API 19 and up returns kitkat.xml, and lower levels
		// return null.
		if(Integer.parseInt(Build.VERSION.SDK) >= 19)
			return "kitkat.xml";
		else
			return null;
	}

	@Override
	public AccountDescriptionRecord getAccountNullRecord(){
		return new AccountDescriptionRecord(null, null, AccountDescriptionType.NDEF);
	}

	/**
	 * Keeps one string of names per content type, each name wrapped by semicolons; adding
	 * {"a","b","a"} to an absent entry yields ";a;b;". Null or empty arrays return before the map
	 * is created, null or empty names are skipped, and a name already present is not added twice.
	 */
	protected void addFieldsToIgnoreMap(String contentType, String[] nameSet) {

		if (nameSet == null || nameSet.length < 1) {
			return;
		}
		if (vitemIgnoredFields == null) {
			vitemIgnoredFields = new HashMap<String, String>();
		}
		String fields = vitemIgnoredFields.get(contentType);
		if (fields == null || fields.length() < 1) {
			fields = ";";
		}
		for (int i = 0; i < nameSet.length; i++) {
			if (nameSet[i] != null && nameSet[i].length() > 0) {
				// Searching with both delimiters keeps a short name such as "20:1" from matching
				// inside "20:131089".
				if (fields.indexOf(";" + nameSet[i] + ";") == -1) {
					fields += nameSet[i] + ";";
				}
			}
		}

		vitemIgnoredFields.put(contentType, fields);

	}

	@Override
	public boolean isToVerifyPermissions() {
		// True from API 23 (Marshmallow) up.
		return Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.M;
	}

	@Override
	public String getPhoneContactOwnerMimeType() {
		return null;
	}

	@Override
	public boolean isAllowRunInBootUp() {
		return false;
	}

	@Override
	public boolean reInitFolders(){

		// False means no rebuild took place; the Gini subclasses return true only after they
		// rebuild the folders.
		return false;
	}


    @Override
    public boolean isEmailCustomFieldIssue() {
        return false;
    }

    @Override
    public boolean isCanWorkWithoutExtSD() {
        return true;
    }

    @Override
    public boolean isToUseKeepAliveInFiles() {
        return true;
    }

    @Override
    public boolean isToForceMediaScan(){
        return false;
    }

	@Override
	public boolean isToUseLocalNullAccountType() {
		return false;
	}

	@Override
	public boolean isForceUseConfigDefinedCalendar() {
		return false;
	}

	@Override
	public boolean isToHideCalendarUntilThereAccount() {
		return false;
	}

	@Override
	public boolean isTablet() {
		return false;
	}

	@Override
	public boolean isToShowCalendarInformAlert() {
		return false;
	}

	@Override
	public boolean isNeedToOvercomeCalendarBug()
	{
		return false;
	}

}
