/*
 * Holds the app's process-wide settings as static state and builds them from layered XML: a
 * bundled config asset, an optional platform override asset, a debug config on external storage,
 * then the user's saved properties file. Startup runs through initPlatformOnly,
 * initApplicationBasic and initApplicationData. Each is guarded by its own flag, so a repeat call
 * returns early. initApplicationData runs the basic step itself, then reads device identifiers,
 * prepares folders and the database, and adjusts the default sync profile. ReadProperties needs
 * APPLICATION_CONTEXT set first, and WriteProperties saves appProperties to wherever
 * ReadProperties will look next time.
 */
package com.galravo.backup.AppLogic;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans.BackupActionType;
import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppData.DbManagment;
import com.galravo.backup.AppData.Monitor;
import com.galravo.backup.AppData.Statistics.Statistics;
import com.galravo.backup.DispLogic.BackupActivity;
import com.galravo.backup.DispLogic.DispManager;
import com.galravo.backup.DispLogic.MainListAdapter;
import com.galravo.backup.DispLogic.MediaBackupMenuOption;
import com.galravo.backup.Protocol.BaseProviderProvisioning;
import com.galravo.backup.Protocol.SyncProfile.SyncProfile;
import com.galravo.backup.R;
import com.galravo.backup.ReceiversServices.BootUpReceiver;
import com.galravo.backup.ReceiversServices.ConnectionService;
import com.galravo.backup.network.APN.APN_Collection;
import com.galravo.backup.network.HttpUrlConnectionWrapper;
import com.galravo.backup.network.NetSettings;
import com.galravo.backup.network.NetSettings.ProfileName;
import com.galravo.backup.utils.Utils;
import com.galravo.backup.utils.Utils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Every member is static, so all callers share one set of values and one set of initialization
 * flags.
 */
public class GProp {

	/**
	 * Preferences file that can hold the config asset name under SHARED_PREFS_CONFIG_FILENAME;
	 * ReadProperties keeps configFileName when no entry exists.
	 */
	public static final String SHARED_PREFS_NAME = "configProfile";
	/**
	 * User properties file, kept in internal storage or, in the debug layout, under SD_CARD_PATH
	 * plus backupSubPath.
	 */
	private static final String propertiesFileName = "properties.xml";
	public static final String XmlTAG = "globals";
	public static final String PROFILES_XmlTAG = "syncProfiles";
	
	/**
	 * Filled from the permittedMCC_MNC config attribute and accumulated across config layers; it
	 * ends up empty when the value contains ANY.
	 */
	public static final HashSet<String> permittedMCC_MNC = new HashSet<String>();
	/**
	 * Set to the exception text when the bundled config or the whole read fails, so later code can
	 * report why startup is incomplete.
	 */
	public static String initializationError = null;
	/**
	 * Current user-level properties; replaced by the deserializer and reset from
	 * defaultAppProperties by setDefaultAppProps.
	 */
	public static AppProperties appProperties = new AppProperties();
	/**
	 * Snapshot of appProperties taken in ReadProperties after the config layers but before the
	 * user file, so a reset returns to config values only.
	 */
	public static AppProperties defaultAppProperties = null;
	public static String otpMobile = null;
	public static String otpPassword = null;
	
	public static long MAX_FILE_SIZE_TO_UPLOAD = 0;
	public static APN_Collection manualAPN_List = null;
	public static Statistics statistics = null;
	public static Monitor monitor = null;
	public static DbManagment dbManagment = null;
	
	/**
	 * Parsed from the profiles section of the config: the MANUAL profile is cloned into
	 * defSyncProfile and the AUTO profile into defAutoSyncProfile.
	 */
	public static SyncProfile defSyncProfile = null;
	public static SyncProfile defAutoSyncProfile = null;
	
	public static SyncProfile currentSyncProfile = null;
	public static SyncProfile autoSyncProfile = null;
		
	public static boolean isToDuplicateStatesFromBackup = false;
	public static boolean isWiFiDismissDialogShown = false;
	public static boolean isWiFiPermitted = true;	
	public static boolean isFirstIdentifiedByCellularNetwork = true;
	public static boolean isToShowElectricWarning = false;
	public static boolean isToShowCalendarInformAlert = false;
	public static boolean isAlwaysShowSignInDialog = false;
	public static boolean isToUseNotificationBar = true;
	public static boolean isToBackupOnlyPhoneContactsTypes = false;	
	public static boolean isToIncludeOnlyKnownContactTypes = false;
	public static boolean isToPermitRoaming = true;
	public static boolean isToUseGridViewInMediaBackup = false;
	/**
	 * Content types from the staticItemSyncSet attribute, or null when unset or when no entry
	 * parses; initApplicationData removes Meeting from it when no usable calendar exists.
	 */
	private static Vector<ContentType> staticItemSyncSet = null;
	public static String cloudStorageFolderName = "Backup Downloads";
    public static boolean isGoogleAnalyticsEnabled = false;
    public static boolean isGoogleAnalyticsMappingModeExclusive = false;
    public static boolean isFastBackupEnabled = false;
    public static boolean isKitKatDisabledExtSdCard = false;
    public static String loginVersion = null;
    public static boolean isToInformSMSNotSupported = false;

    public static HashSet<String> mIgnoredAccountsTypes = new HashSet<String>();
    
	/**
	 * Guards for the three init steps. initPlatformOnly and initApplicationBasic return the flag's
	 * previous value, so false means that call did the work; initApplicationData instead returns
	 * true when it ran.
	 */
	private static boolean IS_GLOBAL_PROP_INITIALIZED = false;
	private static volatile boolean IS_BASIC_PROP_INITIALIZED = false;
	private static volatile boolean isPlatformOnlyInitialized = false;
	
	public static Context APPLICATION_CONTEXT = null;
	public static String PROPERTIES_STORAGE_FILENAME = "app_props.dta";
	public static String SD_CARD_PATH = null;
	public static boolean IS_ADVANCED_RESTORE = false;
	public static int RESTRICTION_CONTENTS = 0;
	public static boolean IS_AUTO_START = false;
	public static boolean HIDE_SIGNIN_DIALOG = false;
	public static boolean IS_APP_PROPERTIES_LOADED = false; //Already loaded(from file) application properties
	public static boolean FORCE_AGREEMENT_SHOW = false;
	public static boolean FORCE_DATA_CLEAR = false;
	

	public static int APPLICATION_VERSION_ID = 9000;
	public static String APPLICATION_VERSION_NAME = "1.0.0";					
	
	/**
	 * Taken from the build when the class loads, but the OS_VERSION_SDK, OS_BRAND and OS_MODEL
	 * config attributes can overwrite the string fields before initApplicationBasic asks the
	 * factory for a platform config.
	 */
	public static String OS_VERSION_SDK = android.os.Build.VERSION.SDK;
	public static int OS_VERSION_SDK_INT = Utils.toInt(android.os.Build.VERSION.SDK);
	
	public static String OS_BRAND = Build.BRAND;
	public static String OS_MODEL = Build.MODEL;
	public static String DEVICE_FINGERPRINT = Build.FINGERPRINT;
	
	public static ConnectionLocker connectionLocker = null;
		
	/**
	 * Hidden folder under SD_CARD_PATH that holds the tmp folder, the debug config and, in the
	 * debug layout, the user properties file.
	 */
	public static String backupSubPath = ".Mbkp";
	
	public static File tmpFileDir = null;
	
	public static boolean DEBUG = false;
	public static boolean isLoginInputEnabled = true;	
	public static WifiManager WiMan = null;
		
	/**
	 * Milliseconds; can be overridden through the signInDelay config attribute.
	 */
	public static long signInDelay = 1000L;
	public static long meetingAheadInterval = 7776000000L; //90 days
	public static long meetingBackInterval = 2592000000L;	//30 days
	
	public static IConfig platformConfig = null;
	public static Object low_memory_application_close_indicator = null;
	public static boolean isThumbnailCacheCleaned = false;
	public static String user_msisdn = "";
	
	public static boolean low_memory_application_close_indicated() {
		return low_memory_application_close_indicator == null;
	}
	
	public static BaseProviderProvisioning pProvisioning = null;
	public static boolean WIFI_PRELOADING_STATE_ON = false;
	
	/**
	 * Channel ID registered by createNotificationChannel on API 26 and above.
	 */
	public final static String CHANNEL_ID = "Backup_default_notification_channel";

	/**
	 * Feature switches derived only from NetSettings.profile; each method compares the active
	 * profile against a fixed set, so a result changes only when the profile does.
	 */
	public static class ProviderSetting {
		public static boolean isToExpandFirstViewInCosList() {
			return NetSettings.profile == ProfileName.PELE
					|| NetSettings.profile == ProfileName.VAYO
					|| NetSettings.profile == ProfileName.SUNRISE_APPS;
		}

		public static boolean isToShowChangeBufferInNetworkSettings() {
			return NetSettings.profile == ProfileName.PELE;
		}

		public static boolean isToRemoveMessagingFormRestoreView() {
			return NetSettings.profile == ProfileName.PELE;
		}

		public static boolean isToWorkWithAllCalendars() {
			return NetSettings.profile == ProfileName.PELE;
		}

		/**
		 * Negated list: true for any profile outside the seven named, so a newly added profile
		 * uses the connection test APN unless it is listed here.
		 */
		public static boolean isToUseConnectionTestApn() {
			return !(    NetSettings.profile == ProfileName.PELE
				      || NetSettings.profile == ProfileName.VAYO
					  || NetSettings.profile == ProfileName.CELLCOM
					  || NetSettings.profile == ProfileName.NETVISION
					  || NetSettings.profile == ProfileName.SUNRISE_APPS
					  || NetSettings.profile == ProfileName.ORANGE
					  || NetSettings.profile == ProfileName.SMILE_012);
		}

		public static boolean isMediaViewGridEnabled() {
			return NetSettings.profile == ProfileName.PELE
					|| NetSettings.profile == ProfileName.VAYO
					|| NetSettings.profile == ProfileName.SUNRISE_APPS;
		}
		
		public static boolean isToUseNetworkAndExtendedSettings() {
			return NetSettings.profile == ProfileName.PELE
				|| NetSettings.profile == ProfileName.VAYO
				|| NetSettings.profile == ProfileName.SMILE_012
				|| NetSettings.profile == ProfileName.ORANGE
				|| NetSettings.profile == ProfileName.CELLCOM
				|| NetSettings.profile == ProfileName.NETVISION
				|| NetSettings.profile == ProfileName.HOT_MOBILE
				|| NetSettings.profile == ProfileName._012
				|| NetSettings.profile == ProfileName.SUNRISE_APPS;
		}
		
		public static boolean isToEnableFolderSelection() {
			return NetSettings.profile == ProfileName.PELE
					|| NetSettings.profile == ProfileName.VAYO						
					|| NetSettings.profile == ProfileName.NETVISION 
					|| NetSettings.profile == ProfileName.CELLCOM 
					|| NetSettings.profile == ProfileName.ORANGE 
					|| NetSettings.profile == ProfileName.SUNRISE_APPS
					|| NetSettings.profile == ProfileName._012
					|| NetSettings.profile == ProfileName.SMILE_012;
		}

		/**
		 * Same profile set as isMediaViewGridEnabled and isToExpandFirstViewInCosList, and
		 * narrower than isToUseNetworkAndExtendedSettings.
		 */
		public static boolean is2ToUseNetworkAndExtendedSettings() {
			return NetSettings.profile == ProfileName.PELE
					|| NetSettings.profile == ProfileName.VAYO						
					|| NetSettings.profile == ProfileName.SUNRISE_APPS;
		}
		
		public static boolean isAdvertisementEnabled() {
			return NetSettings.profile == ProfileName.PELE;
		}

		public static boolean isShareAppEnabled() {
			return NetSettings.profile == ProfileName.CELLCOM
					|| NetSettings.profile == ProfileName.NETVISION;
		}

		public static boolean showFloatingMenuOnAllDevices() {
			return NetSettings.profile == ProfileName.CELLCOM
					|| NetSettings.profile == ProfileName.NETVISION;
		}

		public static boolean useRegulationFlowForRegistration() {
			return NetSettings.profile == ProfileName.ORANGE;
		}

		/**
		 * Delegates, so both switches stay tied to the same single profile.
		 */
		public static boolean useTermOfUseFromRegulation() {
			return useRegulationFlowForRegistration();
		}

		public static boolean isToUseVirtualMenuButton() {
			return NetSettings.profile == ProfileName.MOBILISE;
		}
	}

	
	/**
	 * Lighter startup that loads only the platform config and properties. It returns the previous
	 * flag, so false means this call did the initialization. If the factory lookup or folder
	 * creation throws, DefConfig is used instead. Properties are read only when the platform
	 * config allows running at boot. APPLICATION_CONTEXT is set first because ReadProperties
	 * depends on it.
	 */
	public static synchronized boolean initPlatformOnly(Context applicationContext) {
		boolean isOk = isPlatformOnlyInitialized;
		if (!isPlatformOnlyInitialized) {				
			APPLICATION_CONTEXT = applicationContext;
			try	{
		 		platformConfig = PSC_Factory.getConfiguration(OS_VERSION_SDK, OS_BRAND, OS_MODEL);
				platformConfig.mkFolderTrees(true);
			} catch (Exception e) {
				platformConfig = new DefConfig();
			}
			
			if (platformConfig.isAllowRunInBootUp()) {				
				ReadProperties();
				platformConfig.doStuffRelatedToProviderProfile();
			}
		}
		// Set even when properties were skipped, so a later call never retries this step.
		isPlatformOnlyInitialized = true;

		return isOk;
	}
	
	/**
	 * Fills the package, debug, Wi-Fi and storage globals, creates the notification channel, reads
	 * properties, then picks the platform config. Properties are read before the factory call so
	 * that OS_* overrides from the config decide which platform config is chosen.
	 */
	public static synchronized boolean initApplicationBasic(Context applicationContext) {
		boolean isOk = IS_BASIC_PROP_INITIALIZED;
		if (!IS_BASIC_PROP_INITIALIZED) {		
			try {
				APPLICATION_CONTEXT = applicationContext;
				createNotificationChannel(applicationContext);
				ComponentName comp = new ComponentName(APPLICATION_CONTEXT, BackupActivity.class);						
				PackageInfo pinfo = APPLICATION_CONTEXT.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
				APPLICATION_VERSION_NAME = pinfo.versionName;
				// FLAG_DEBUGGABLE has the bit value 2, so the masked result is 0 or 2 and the
				// comparison turns that bit into a boolean.
				DEBUG = (2 == (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
				WiMan = (WifiManager)applicationContext.getSystemService(Context.WIFI_SERVICE);
				
				SD_CARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
				// Guarantees a trailing separator: /storage/emulated/0 becomes
				// /storage/emulated/0/, so SD_CARD_PATH + backupSubPath gives
				// /storage/emulated/0/.Mbkp.
				SD_CARD_PATH = !SD_CARD_PATH.endsWith(File.separator)? SD_CARD_PATH + File.separator:SD_CARD_PATH;
				BackupLog.log(Level.INFO, GProp.class, "initApplicationData", "Package info " + pinfo);
				
				ReadProperties();
				try	{
					platformConfig = PSC_Factory.getConfiguration(OS_VERSION_SDK, OS_BRAND, OS_MODEL);	
				} catch (Exception e) {
					BackupLog.log(Level.SEVERE, GProp.class, "initApplicationData", "Unable to initialize platform Config - Loading default", e);	
					platformConfig = new DefConfig();
				}
				
			} catch (Exception e) {
				BackupLog.log(Level.SEVERE, GProp.class, "initApplicationBasic", "application initialization failed", e);
			}
		}
		
		// Set even after an exception, so a failed basic init is not retried when
		// initApplicationData calls this again.
		IS_BASIC_PROP_INITIALIZED = true;
		return isOk;
	}		

	public static synchronized boolean initApplicationData(Context applicationContext) {
		return initApplicationData(applicationContext, false);
	}
	
	/**
	 * Full startup; force reruns it even when it already completed. Returns false when skipped and
	 * true after a run; on SecurityException it returns the previous flag without marking
	 * completion. Order matters: the basic step supplies SD_CARD_PATH and platformConfig used
	 * below, and the second ReadProperties runs after platformConfig exists so its override config
	 * is applied.
	 */
	public static synchronized boolean initApplicationData(Context applicationContext, boolean force) {
		if (!force && IS_GLOBAL_PROP_INITIALIZED) return false;
		
		APPLICATION_CONTEXT = applicationContext;
		// Created only once and kept across forced reruns.
		if (connectionLocker == null) connectionLocker = new ConnectionLocker();
	
		try {							
			initApplicationBasic(applicationContext);

            // The device ID is only queried below API 26 with READ_PHONE_STATE granted. Otherwise,
            // and whenever the query gives an empty value, ANDROID_ID is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && applicationContext.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                NetSettings.IMEI = ((TelephonyManager) APPLICATION_CONTEXT.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            }
			// Covers API 26 and above, a missing permission, and a device that returns null or an
			// empty ID.
			if (TextUtils.isEmpty(NetSettings.IMEI)) {
				NetSettings.IMEI = Settings.Secure.getString(APPLICATION_CONTEXT.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			BackupLog.log(Level.INFO, GProp.class, "initApplicationData", "IMEI: " + NetSettings.IMEI);

			if (applicationContext.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				// Left unchanged when the permission is missing; getIMSI returns an empty string
				// rather than null when it fails.
				NetSettings.IMSI = getIMSI(APPLICATION_CONTEXT);
			}			
			BackupLog.log(Level.INFO, GProp.class, "initApplicationData", "IMSI: " + NetSettings.IMSI);
			
			// Temporary folder under the hidden backup folder, created only when absent.
			tmpFileDir = new File(SD_CARD_PATH + backupSubPath + "/tmp");
			if (!tmpFileDir.exists()) {
				Utils2.altMkdirs(tmpFileDir);
			}			
			
			try	{
				platformConfig.mkFolderTrees(true);
				BackupLog.log(Level.INFO, GProp.class, "initApplicationData", "Loading platform config: "+platformConfig.getToken());
			} catch (Exception e) {
				BackupLog.log(Level.SEVERE, GProp.class, "initApplicationData", "Unable to initialize platform Config - Loading default", e);
			}

			try {
				// A failure here is logged as a warning and does not stop startup.
				if (platformConfig.isToForceMediaScan())
					DbManagment.scanMediaPaths(APPLICATION_CONTEXT, new String[][] {getFilePaths(ContentType.Image_File), getFilePaths(ContentType.Video_File)});
			}
			catch (Exception e) {
				BackupLog.log(Level.WARNING, "Unable to force media scan");				
			}            
				
			// Second read, now with platformConfig available, so the platform override config and
			// user properties are layered on top of the bundled config.
			ReadProperties();
			
			platformConfig.doStuffRelatedToProviderProfile();
			// The alert stays on only if both the config attribute and the platform config allow
			// it.
			isToShowCalendarInformAlert = isToShowCalendarInformAlert && platformConfig.isToShowCalendarInformAlert();			
			
			if (DEBUG)
				BackupLog.log(Level.INFO, GProp.class, "initApplicationData", "RUNNING_IN_DEBUG_MODE");
 			
			DbManagment.isIden = NetSettings.profile == ProfileName.MIRS;
			if (DbManagment.isIden)
				BackupLog.log(Level.INFO, GProp.class, "initApplicationData", "DEVICE IS IDEN");
			
			dbManagment = DbManagment.getInstance(APPLICATION_CONTEXT);

			// Meeting backup and restore are disabled in the default manual profile in two cases:
			// no calendar ID is found and the platform has no workaround, or the platform hides
			// calendars until an account exists and none does. Meeting is also removed from the
			// static set.
			if ((dbManagment.getCalendarID() < 0 && !platformConfig.isNeedToOvercomeCalendarBug()) || (platformConfig.isToHideCalendarUntilThereAccount() && !dbManagment.hasCalendars())) {
				BackupLog.log(Level.WARNING, GProp.class, "initApplicationData", "No default calendar found");
				defSyncProfile.getProfileItem(ContentType.Meeting, BackupActionType.Backup).setEnabled(false);
				defSyncProfile.getProfileItem(ContentType.Meeting, BackupActionType.Restore).setEnabled(false);
				if (staticItemSyncSet != null)
				staticItemSyncSet.remove(ContentType.Meeting);
			} 			

			if (platformConfig.isAllowRunInBootUp()) {
				try {
					BootUpReceiver.cancelScheduledService(APPLICATION_CONTEXT);
				} catch (Exception e) {
					BackupLog.log(Level.SEVERE, GProp.class, "initApplicationData", "unable to cancel scheduled service", e);
				}
			}

			try {
				// parseInt throws NumberFormatException for a null or non-numeric loginVersion,
				// and that is caught, so credentials are copied only when the value parses to 2.
				if ( Integer.parseInt(loginVersion) == 2 ) {
					HttpUrlConnectionWrapper.mLogin = appProperties.getUsername();
					HttpUrlConnectionWrapper.mPassword = appProperties.getPassword();
				}
			}
			catch (NumberFormatException e) {}
		}
		catch (SecurityException se) {
			BackupLog.log(Level.SEVERE, GProp.class, "initApplicationData", "application initialization failed", se);
			return IS_GLOBAL_PROP_INITIALIZED;
		}
		IS_GLOBAL_PROP_INITIALIZED = true;
		
		return true;
	}
	
	/**
	 * A blank value counts as missing: a username of three spaces trims to empty and forces the
	 * dialog.
	 */
	public static boolean isToShowSignInDialog() {
		return   (isAlwaysShowSignInDialog)
			  || !appProperties.isCredentialsSaved
			  || appProperties.getUsername().trim().equals("")
			  || appProperties.getPassword().trim().equals("");				
	}
	
	/**
	 * Layers settings so that each later source overwrites earlier values: bundled config asset,
	 * platform override asset, debug config from the SD card, then the user properties file. Each
	 * layer fails on its own with a log, and only the bundled layer records initializationError.
	 * Returns false only when an exception escapes the inner handlers.
	 */
	public static synchronized boolean ReadProperties() {
		InputStream[] isArr = new InputStream[5];
	 	
 		boolean initilizingOK = true;
 		
		// The asset name can be switched per install through shared preferences; otherwise the
		// current configFileName is kept.
		configFileName = APPLICATION_CONTEXT.getSharedPreferences(SHARED_PREFS_NAME, android.content.Context.MODE_PRIVATE)
				.getString(SHARED_PREFS_CONFIG_FILENAME, configFileName);	

		try {
			try {
				isArr[0] = APPLICATION_CONTEXT.getResources().getAssets().open(configFileName);			
				ReadProperties(isArr[0], false);
			} catch (Exception e) {
				BackupLog.log(Level.SEVERE, GProp.class, "ReadProperties", "Unable to extract default application configuration", e);
				initializationError = e.toString();
			}
			
			try {
				if (platformConfig != null && platformConfig.getOverrideConfig() != null && platformConfig.getOverrideConfig().length() > 0) {
					isArr[1] = APPLICATION_CONTEXT.getResources().getAssets().open(platformConfig.getOverrideConfig());
					ReadProperties(isArr[1], false);
				} else isArr[1] = null;
			} catch (Exception e) {
				BackupLog.log(Level.SEVERE, GProp.class, "ReadProperties", "Unable to extract overridden platform configuration", e);
			}
			
			// Becomes true only after the SD-card debug config has loaded, which moves the user
			// properties read to the SD card as well.
			boolean needToReleaseCnf = false;
			
			if (DEBUG) {	
				try {
					isArr[2] = new FileInputStream(SD_CARD_PATH + backupSubPath+"/"+configFileName);
					ReadProperties(isArr[2], needToReleaseCnf);
					needToReleaseCnf = true;
				} catch (Exception e) {
					BackupLog.log(Level.INFO, GProp.class, "ReadProperties", "Debug configuration file: '" + SD_CARD_PATH + backupSubPath+"/"+configFileName + "' can't be loaded");
				}
			}

			// Taken before user settings are applied, so setDefaultAppProps(false, ...) restores
			// config values only.
			defaultAppProperties = appProperties.clone();
			
			if (needToReleaseCnf) {				
				try {						
					// The internal file acts as a marker. WriteProperties always creates it, so
					// its absence means app data was cleared and the SD copy is skipped.
					if (APPLICATION_CONTEXT.getFileStreamPath(propertiesFileName).exists()) {
						isArr[3] = new FileInputStream(SD_CARD_PATH + backupSubPath+"/"+propertiesFileName);
						ReadProperties(isArr[3], true);
						IS_APP_PROPERTIES_LOADED = true;					
					} else {
						BackupLog.log(Level.WARNING, GProp.class, "ReadProperties", "Won't load properties from sd-card probable cause: Data cleared");
					}
				} catch (Exception e) {
					BackupLog.log(Level.INFO, GProp.class, "ReadProperties", "Debug property file: '" + SD_CARD_PATH + backupSubPath+"/"+propertiesFileName + "' can't be loaded", e);
				} 
			} else {
				try {
					isArr[4] = APPLICATION_CONTEXT.openFileInput(propertiesFileName);
					ReadProperties(isArr[4], true);
					IS_APP_PROPERTIES_LOADED = true;
				} catch (Exception e) {
					BackupLog.log(Level.INFO, GProp.class, "ReadProperties", "The application property file : '" + APPLICATION_CONTEXT.getFilesDir() + "/"+propertiesFileName + "' can't be loaded");
				} 
			}
		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, GProp.class, "ReadProperties", "Unable to read properties", e);
			initializationError = e.toString();
			initilizingOK = false;
		}
		finally {
			// Streams opened in any branch are closed here, and close failures are ignored.
			try {
				for (int i = 0; i < isArr.length; i++) {
					if (isArr[i] != null) {
						isArr[i].close();
					}	
				}
			} catch (Exception e) {}
		}
		
		return initilizingOK;
	}
	
	/**
	 * Walks the whole document and hands each recognized start tag to its owner's deserializer.
	 * Unrecognized tags are passed over, but their children are still visited. Only appProperties
	 * receives isUserSettings, which lets the same tag carry either defaults or user values.
	 */
	private static void ReadProperties(InputStream is, boolean isUserSettings) throws Exception {
		 XmlPullParser xmlDeSer = Xml.newPullParser(); 
		 xmlDeSer.setInput(is, "UTF-8"); 		         
		 int type = xmlDeSer.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch(type) {
			    	case XmlPullParser.START_TAG:
			    		if (xmlDeSer.getName().equals(GProp.XmlTAG))
			    			GProp.XDeSerialize(xmlDeSer);
			    		else if (xmlDeSer.getName().equals("apn_list")) {
                                manualAPN_List = APN_Collection.constructFromXML(APPLICATION_CONTEXT, xmlDeSer);
			    		} else if (xmlDeSer.getName().equals(Language.XmlTAG)) {
			    			Language.XDeSerialize(xmlDeSer);
		    			} else if (xmlDeSer.getName().equals(NetSettings.XmlTAG)) {
		    				NetSettings.XDeSerialize(xmlDeSer);
			    		} else if (xmlDeSer.getName().equals("appProperties")) {
			    			appProperties = AppProperties.XDeSerialize(appProperties, xmlDeSer, isUserSettings);
			    		}
			    	break;		    	
				}		    	
				type = xmlDeSer.next();
			}
	}
		
	/**
	 * Reads the globals element: attributes first, then child sections until its closing tag. Each
	 * attribute is parsed in its own try, so a bad value is logged and the remaining attributes
	 * still apply.
	 */
	private static void XDeSerialize(XmlPullParser p) throws Exception {				
		String attustr = null, atstr = null;
		
		if (!p.getName().equals(GProp.XmlTAG))
			throw new Exception("Inappropriate start tag "+p.getName()+" should be "+ GProp.XmlTAG);
		
		for (int i=0; i < p.getAttributeCount(); i++) {
			try {
				attustr = p.getAttributeName(i);
				atstr = p.getAttributeValue(i);

				// Can only switch DEBUG on; a false value leaves an already-set DEBUG unchanged.
				if (attustr.equalsIgnoreCase("debuggable") && !atstr.equals(""))
					DEBUG = (DEBUG || Boolean.parseBoolean(atstr));
				if (attustr.equalsIgnoreCase("permittedMCC_MNC") && !atstr.equals("")) {
					// Values are uppercased and split on |. For example, 111|222 adds two entries,
					// while ANY|111 leaves the set empty because of the ANY check below.
					String[] splits = atstr.toUpperCase().split("\\|");
					if (splits != null) Collections.addAll(permittedMCC_MNC, splits);
					if (permittedMCC_MNC.contains("ANY")) permittedMCC_MNC.clear();
				} else if (attustr.equals("OS_VERSION_SDK") && !atstr.equals(""))
					OS_VERSION_SDK = atstr;	
				else if (attustr.equals("OS_BRAND") && !atstr.equals(""))
					OS_BRAND = atstr;	
				else if (attustr.equalsIgnoreCase("OS_MODEL") && !atstr.equals(""))
					OS_MODEL = atstr;					
				else if (attustr.equals("OS_MODEL") && !atstr.equals(""))
					OS_MODEL = atstr;					
				else if (attustr.equals("FORCE_DATA_CLEAR") && !atstr.equals(""))
					FORCE_DATA_CLEAR = Boolean.parseBoolean(atstr);					
				else if (attustr.equals("isToDuplicateStatesFromBackup") && !atstr.equals(""))
					isToDuplicateStatesFromBackup = Boolean.parseBoolean(atstr);
                else if (attustr.equals("isWiFiPermitted") && !atstr.equals(""))
                        isWiFiPermitted = Boolean.parseBoolean(atstr);

				else if (attustr.equals("isLoginInputEnabled") && !atstr.equals(""))
					isLoginInputEnabled = Boolean.parseBoolean(atstr);
				else if (attustr.equals("signInDelay") && !atstr.equals(""))
					signInDelay = Long.parseLong(atstr);
				else if (attustr.equals("staticItemSyncSet") && !atstr.equals("")) {
					// For example, Meeting|Bogus keeps Meeting and logs Bogus; a list with no
					// valid name gives null.
					staticItemSyncSet = parseContentTypeList(atstr);
				} else if (attustr.equals("meetingAheadInterval") && !atstr.equals(""))
					meetingAheadInterval = Long.parseLong(atstr);
				else if (attustr.equals("meetingBackInterval") && !atstr.equals(""))
					meetingBackInterval = Long.parseLong(atstr);
				else if (attustr.equals("isAlwaysShowSignInDialog") && !atstr.equals("")) 
					isAlwaysShowSignInDialog = Boolean.parseBoolean(atstr);
				else if (attustr.equals("applicationBGRunTimeout") && !atstr.equals(""))
					throw new IllegalArgumentException("[applicationBGRunTimeout] tag is Deprecated, use [sessionTimeout] tag in Network settings");
				else if (attustr.equals("authenticationTimeout") && !atstr.equals(""))
					throw new IllegalArgumentException("[authenticationTimeout] tag is Deprecated, use [sessionTimeout] tag in Network settings");
				else if (attustr.equals("isToUseNotificationBar") && !atstr.equals(""))
					isToUseNotificationBar = Boolean.parseBoolean(atstr);
                else if (attustr.equals("isToBackupOnlyPhoneContactsTypes") && !atstr.equals("")) 
                    isToBackupOnlyPhoneContactsTypes = Boolean.parseBoolean(atstr);
                else if (attustr.equals("isToIncludeOnlyKnownContactTypes") && !atstr.equals("")) 
                    isToIncludeOnlyKnownContactTypes = Boolean.parseBoolean(atstr);
                else if (attustr.equals("isToPermitRoaming") && !atstr.equals(""))
                    isToPermitRoaming = Boolean.parseBoolean(atstr);
                else if (attustr.equals("isFirstIdentifiedByCellularNetwork") && !atstr.equals(""))
                    isFirstIdentifiedByCellularNetwork = Boolean.parseBoolean(atstr);
				else if (attustr.equals("isToShowElectricWarning") && !atstr.equals("")) 
					isToShowElectricWarning = Boolean.parseBoolean(atstr);
                else if (attustr.equals("isToShowCalendarInformAlert") && !atstr.equals("")) 
                    isToShowCalendarInformAlert = Boolean.parseBoolean(atstr);
				else if (attustr.equals("isToUseGridViewInMediaBackup") && !atstr.equals("")) 
				    isToUseGridViewInMediaBackup = Boolean.parseBoolean(atstr);
                else if (attustr.equals("cloudStorageFolderName") && !atstr.equals("")) 
                    cloudStorageFolderName = atstr;
                else if (attustr.equals("isGoogleAnalyticsEnabled") && !atstr.equals("")) 
                    isGoogleAnalyticsEnabled = Boolean.parseBoolean(atstr);
                else if (attustr.equals("isGoogleAnalyticsMappingModeExclusive") && !atstr.equals("")) 
                    isGoogleAnalyticsMappingModeExclusive = Boolean.parseBoolean(atstr);
                else if (attustr.equals("isFastBackupEnabled") && !atstr.equals("")) 
                    isFastBackupEnabled = Boolean.parseBoolean(atstr);
                else if (attustr.equals("isKitKatDisabledExtSdCard") && !atstr.equals("")) 
                    isKitKatDisabledExtSdCard = Boolean.parseBoolean(atstr);
				else if (attustr.equals("gcmSenderID") && !atstr.equals(""))
					gcmSenderID = atstr; //deserialize
				else if (attustr.equals("gcmKey") && !atstr.equals(""))
					gcmKey = atstr; //deserialize
                else if (attustr.equals("loginVersion") && !atstr.equals(""))
                    loginVersion = atstr; //deserialize
                else if (attustr.equals("isToInformSMSNotSupported") && !atstr.equals(""))
                    isToInformSMSNotSupported = Boolean.parseBoolean(atstr);
            } catch (Exception e) {
				// The IllegalArgumentException thrown for the deprecated timeout attributes is
				// caught here as well, so those attributes are only logged and parsing continues.
				BackupLog.log(Level.SEVERE, GProp.class, "XDeSerialize", "Unable to DeSerialize attribute: "+attustr + " value: "+atstr, e);
			}
		}
		
		// An element without children ends parsing here.
		if (p.nextTag() == XmlPullParser.END_TAG) return;
		
		try {
		while (true) {
			// Not part of the else chain below, so the current tag is also tested against the
			// other section names.
			if (p.getName().equals("mainMenuOptions"))
					MainListAdapter.MenuOption.XDeSerialize(p);			
			
			if (p.getName().equals("mediaBackupMenuOptions"))
				MediaBackupMenuOption.XDeSerialize(p);
			else if (p.getName().equals(PROFILES_XmlTAG)) {					
				// Reads sibling profile elements until the section's closing tag. A later profile
				// of the same operation type replaces an earlier one, and other operation types
				// are ignored.
				int t = p.nextTag();
				while ((t != XmlPullParser.END_TAG) && !p.getName().equals(PROFILES_XmlTAG)) {
					if (p.getName().equals(SyncProfile.XmlTAG)) {
						final SyncProfile profile = SyncProfile.XDeSerialize(null, p);
						switch (profile.getOperationType())
						{
							case MANUAL:
								defSyncProfile = profile.clone();
								break;
							case AUTO:
								defAutoSyncProfile = profile.clone();
								break;
							default:
								break;					
						}
					}
					t = p.nextTag();
				}
			}

			// Stops only at the closing globals tag; any other end tag just advances the loop.
			if (p.nextTag() == XmlPullParser.END_TAG && p.getName().equals(XmlTAG)) return;				
		}
		} catch (Exception e) {
			// Wraps any failure in the child sections; ReadProperties then logs it for the layer
			// being read.
			throw new Exception("Unable to parse tag: "+XmlTAG, e);
		}
	}
	
	/**
	 * Saves appProperties only, stamping the current version ID first. The target matches
	 * ReadProperties: internal storage normally, and the SD-card folder in debug when the debug
	 * config file exists there. Errors are logged and shown through the main activity's critical
	 * error dialog.
	 */
	synchronized public static void WriteProperties() {
		OutputStream os = null;
		try {				
			appProperties.APPLICATION_LAST_VERSION_ID = APPLICATION_VERSION_ID;
			
			try	{
				// In a debug build with a config file on the SD card, properties are written next
				// to it, which matches where ReadProperties looks in that case. Otherwise they go
				// to internal storage.
				if (!DEBUG || SD_CARD_PATH == null || !new File(SD_CARD_PATH + backupSubPath+"/"+configFileName).exists()) {							
					try	{
						os = APPLICATION_CONTEXT.openFileOutput(propertiesFileName, 0);
					} catch (Exception e) {
						BackupLog.log(Level.SEVERE, GProp.class, "WriteProperties", "Unable to write properties on phone's memory", e);
						DispManager.mainActivity.doCriticalErrorDialog("Unable to write properties on phone's memory\n" + e.toString(), null, null);
					}
				} else {
					try	{
						os = new FileOutputStream(SD_CARD_PATH + backupSubPath + "/" + propertiesFileName);
					} catch (Exception e) {
						BackupLog.log(Level.SEVERE, GProp.class, "WriteProperties", "Unable to write properties on SD_Card", e);
						DispManager.mainActivity.doCriticalErrorDialog("Unable to write properties on SD_Card\n" + e.toString(), null, null);
						os = null;
					}
				}

				XmlSerializer xmlSer = Xml.newSerializer();
				xmlSer.setOutput(os, "UTF-8");
				XSerialize(xmlSer);			
				
				// Creates the internal file even when the data went to the SD card, because
				// ReadProperties checks for it before reading the SD copy.
				File f = APPLICATION_CONTEXT.getFileStreamPath(propertiesFileName);
				if (!f.exists()) {
					f.createNewFile();
				}
				
				IS_APP_PROPERTIES_LOADED = true;
			} catch (Exception e) {
				BackupLog.log(Level.SEVERE, GProp.class, "WriteProperties", "Unable to serialize application properties", e);
				DispManager.mainActivity.doCriticalErrorDialog("Unable to serialize application properties\n" + e.toString(), null, null);
			}
		} finally {
			try {
				if (os != null) os.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Writes a UTF-8 standalone document with a config root wrapped around the appProperties
	 * content.
	 */
	public static void XSerialize(XmlSerializer xmlSer) throws IOException {	
		xmlSer.startDocument("UTF-8", true); 
			xmlSer.startTag("", "config");
			
				AppProperties.XSerialize(appProperties, xmlSer);
				
			xmlSer.endTag("", "config");
		xmlSer.endDocument();
	}
	
	/**
	 * With dropSyncData, keeps the current properties but sets lastBackup to -1 and, if requested,
	 * sets isFirstTry; otherwise restores the default snapshot. Both paths then copy selection
	 * bitmasks from currentSyncProfile, which must already be set. The false path also needs
	 * defaultAppProperties from an earlier ReadProperties.
	 */
	public static void setDefaultAppProps(boolean dropSyncData, boolean ignoreContactsTypes) {
		if (dropSyncData) {			
			if (ignoreContactsTypes) appProperties.isFirstTry = true;
			appProperties.lastBackup = -1;
		} else {
			appProperties = defaultAppProperties.clone();
		}        

		appProperties.selectedItemsBitMask_Backup = currentSyncProfile.getRawSelectedItems(BackupActionType.Backup);
		appProperties.selectedItemsBitMask_Restore = currentSyncProfile.getRawSelectedItems(BackupActionType.Restore);
	}
	
	/**
	 * Drops the tables, lets the monitor reload them, then resets and saves the properties, so the
	 * saved state matches the emptied tables.
	 */
	public static void dropSyncData(boolean ignoreContactsTypes) {
		dbManagment.dropTables();
		if (monitor != null) monitor.reloadTables();
		setDefaultAppProps(true, ignoreContactsTypes);
		WriteProperties();
	}
	
	/**
	 * Removes the properties file from both possible locations and drops the tables. Returns false
	 * only when one of these steps throws; a file that did not exist is not treated as an error.
	 */
	public static boolean clearUserDataStorage() {
		try {
			APPLICATION_CONTEXT.deleteFile(propertiesFileName);
			new File(SD_CARD_PATH + backupSubPath+"/"+propertiesFileName).delete();
			dbManagment.dropTables();			
			return true;
		} catch (Exception e) {			
			BackupLog.log(Level.SEVERE, GProp.class, "clearUserDataStorage", "Unable to clear user properties and data storage");
		}
		return false;
	}

	/**
	 * Splits on | and keeps names that match ContentType. Returns null for empty input or when
	 * nothing matched, so the result is never an empty vector.
	 */
	private static Vector<ContentType> parseContentTypeList(String list) {
		if (list == null || list.equals(""))
			return null;
		
		String[] splits = list.split("\\|");
		Vector<ContentType> cts = new Vector<ContentType>(splits.length);
		
		for (String string : splits) {
			try {
				cts.add(ContentType.valueOf(string));
			} catch (IllegalArgumentException e) {
				BackupLog.log(Level.WARNING, GProp.class, "parseContentTypeList", "Unable to parse content type with value:" + string, e);
			}
		}
		if (cts.size() < 1) {
			return null;
		}
		return cts;
	}

//--------------------------------------- Methods and definitions about IMSI ------------------------------------------------
	private static boolean isValidIMSI(String imsi) {
		// Requires exactly 15 digits, and a leading zero is rejected outside debug. For example, a
		// 15-digit value starting with 0 passes only when DEBUG is true, and a 14-digit value
		// never passes.
		return (imsi != null && imsi.matches("\\d{15}") && (DEBUG || !imsi.startsWith("0")));
	}
	
	/**
	 * Asks TelephonyManager first. If that value is invalid, it reads two system properties
	 * through reflection on android.os.SystemProperties and keeps the first valid one. Returns an
	 * empty string, never null, when nothing valid is found or any step throws.
	 */
	public static String getIMSI(Context applicationContext) {
		String result = "";		
				
		try {
			result = ((TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			if (!isValidIMSI(result)) {
				Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
				Object oInst = SystemProperties.newInstance();
	
				Method get = SystemProperties.getDeclaredMethod("get", new Class[] {String.class});
				for (String cmd : new String[] {"ril.IMSI", "gsm.sim.operator.id"}) {				
					String imsi = (String)get.invoke(oInst, cmd);
					if (isValidIMSI(imsi)) {
						result = imsi;
						break;
					}
				}
				
				if (!isValidIMSI(result)) {
					result = "";
					BackupLog.log(Level.SEVERE, GProp.class, "getIMSI", "Unable to retrieve IMSI");				
				}
			}
						
		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, GProp.class, "getIMSI", "Unable to retrieve IMSI because of error", e);
			result = "";
		}

		
		return result;
	}

	/**
	 * Deletes the cache directory's contents and the directory itself; errors are swallowed.
	 */
	public static void trimCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {}
	}

	/**
	 * Depth-first delete that stops at the first child that cannot be removed, leaving later
	 * entries in place.
	 */
	private static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}




//--------------------------------------- GCM Methods --------------------------------------------------------------------------
	public static String gcmSenderID = "";
	public static String gcmKey = "p1";
	
	/**
	 * True once a non-empty sender ID has been read from the gcmSenderID config attribute.
	 */
	public static boolean isGCM_Enabled() {
    	return (!TextUtils.isEmpty(gcmSenderID));
    }

	/**
	 * Returns a copy so callers cannot change the stored set. When no set was configured, clone on
	 * null throws and the catch yields an empty vector.
	 */
	public static Vector<ContentType> getStaticItemSyncSet() {
		try {
			return (Vector<ContentType>)staticItemSyncSet.clone();
		} catch (Exception e) {}
		return new Vector<ContentType> (0);
	}
	
	/**
	 * Name of the bundled config asset, which also names the debug file on the SD card;
	 * ReadProperties may replace it with the shared-preference value.
	 */
	private static String configFileName = "config.xml";
	public final static String SHARED_PREFS_CONFIG_FILENAME = "configFileName";
	
	/**
	 * Starts from the platform's folders for image, audio or video and appends the user's custom
	 * folders; any other content type gets only the custom folders.
	 */
	public static String[] getFilePaths(ContentType contentType) {
		Vector<String> filePaths = new Vector<String>();
		
		switch (contentType)
		{
			case Image_File:
				filePaths = new Vector<String>(Arrays.asList(platformConfig.getImageFilePaths()));
				break;
			case Audio_File:
				filePaths = new Vector<String>(Arrays.asList(platformConfig.getAudioFilePaths()));
				break;
			case Video_File:
				filePaths = new Vector<String>(Arrays.asList(platformConfig.getVideoFilePaths()));
				break;
			default:
				break;
		}
		
		filePaths.addAll(Arrays.asList(appProperties.mCustomFolders.getFilePaths()));
		
		return filePaths.toArray(new String[filePaths.size()]);		
	}
		
	/**
	 * Stops ConnectionService, then finishes the task's activities; if stopping fails, the failure
	 * is logged and the activities are finished anyway.
	 */
	public static void killMe(Activity activity) {		
		try {
			Intent intent = new Intent(activity, ConnectionService.class);
			activity.stopService(intent);
		} catch (Exception e) {
			BackupLog.log(Level.WARNING, "killMe stopping services failed.", e);
		}

		activity.finishAffinity();
	}

	/**
	 * Called from initApplicationBasic. Sound is set to Uri.EMPTY with default attributes, and
	 * vibration and badge are off, so notifications on this channel stay silent.
	 */
	private static void createNotificationChannel(Context context) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = context.getString(R.string.channel_name);
			String description = context.getString(R.string.channel_description);

			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			AudioAttributes audioAttributes = new AudioAttributes.Builder().build();
			channel.setSound(Uri.EMPTY, audioAttributes);
			channel.setShowBadge(false);

			channel.setDescription(description);
			channel.enableVibration(false);

			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
