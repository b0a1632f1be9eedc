/*
 * Holds integer ids for the app's dialogs, static slots for dialog instances shared across
 * screens, and two string keys.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;

// Dialog ids and shared dialog references
public abstract class C {
    /**
     * Dialog ids must stay unique because they identify dialogs.
     */
    public static final int DIALOG_CRITICAL = 1;
    public static final int DIALOG_CONFIRM = 2;
    public static final int DIALOG_PLEASE_WAIT = 3;
    public static final int DIALOG_CRITICAL_CONNECTION_ERROR = 4;
    public static final int DIALOG_CRITICAL_CONFIRM = 5;
    public static final int DIALOG_INFO = 6;
    public static final int DIALOG_CANCELING = 7;
    public static final int DIALOG_CONNECTION_ERROR = 8;
    /**
     * Ids jump from 8 to 50 here and later to 100 and 200; a new id must not reuse any value in
     * this class, including those of dialogs that BackupDialogFactory does not configure.
     */
    public static final int DIALOG_SPLASH = 50;
    public static final int DIALOG_SPLASH2 = 51;
    public static final int DIALOG_AGREEMENT = 52;
    public static final int DIALOG_SIGN_IN = 53;
    public static final int DIALOG_LANGUAGE_SELECTOR = 54;
    public static final int DIALOG_WIFI_DISABLE = 55;
    public static final int DIALOG_APN_SELECTION = 56;
    public static final int DIALOG_WIFI_AGREEMENT = 57;
    public static final int DIALOG_CALENDAR_INFORM = 58;
    public static final int DIALOG_OTP = 59;
    public static final int DIALOG_SYNC_STARTUP_SELECTOR = 60;
    public static final int DIALOG_NOT_SUPPORTED_EXTERNAL_SD_NOT_MOUNTED = 61;
    public static final int DIALOG_NOT_ALLOWED_WRONG_MCC_MNC = 62;
    public static final int DIALOG_PERMISSION_NOT_GRANTED = 63;
    public static final int DIALOG_REGULATION = 64;

    public static final int DIALOG_ABOUT = 100;
    public static final int UPLOAD_MEDIA = 101;

    public static final int DIALOG_PRE_RESTORE = 200;
    public static final int DIALOG_DO_RESTORE_MEDIA_WITH_MOBILE_CONNECTION = 201;
    public static final int DIALOG_SAVING_BACKUP_PROFILE = 202;
    public static final int DIALOG_PRE_BACKUP = 203;
    public static final int DIALOG_DO_BACKUP_MEDIA_WITH_MOBILE_CONNECTION = 204;
    public static final int DIALOG_DO_MEDIA_BACKUP_MEDIA_WITH_MOBILE_CONNECTION = 205;
    public static final int DIALOG_DO_MEDIA_RESTORE_MEDIA_WITH_MOBILE_CONNECTION = 206;


    /**
     * These are static, so every activity shares one reference per dialog kind, and a stored
     * dialog stays reachable until the field is set back to null.
     */
    public static BackupDialog signInDialog = null;
    public static BackupDialog confirmDialog = null;
    public static BackupDialog criticalErrorDialog = null;
    public static BackupDialog criticalConfirmDialog = null;
    public static Dialog infoDialog = null;
    public static Dialog otpDialog = null;
    public static Dialog agreementDialog = null;
    public static Dialog splashDialog = null;
    public static Dialog regulationDialog = null;
    public static Dialog apnSelectionDialog = null;

    /**
     * These two keys are public and not final, so any code can reassign them.
     */
    public static String IS_AUTO_RUN = "isAutoRun";
    public static String ITEMS_BITWISE = "itemsBitwise";
}
