/*
 * Turns main-menu picks, intent extras and authentication events into backup, restore, media and
 * settings flows, each guarded by a chain of dialogs. resolveSelectionAction and
 * resolveExtraOpenActivity enter prepareForBackup or prepareForRestore at step 0, and the dialogs
 * built in onCreateDialog call back into those methods at later steps, so a flow pauses while a
 * dialog waits and resumes at the step after it. Shared state lives in static settings
 * (GProp.appProperties, GProp.currentSyncProfile, NetSettings.profile) and in
 * backupSettingsAdapter, which only the pre-backup dialog assigns and which later backup steps
 * read. Subclasses supply the layout through setContentView, which onStart and onAuthenticated
 * call.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.KitKatSMSRecieverStub.PrepareSmsActivity;
import com.galravo.backup.Protocol.AbstractTransaction;
import com.galravo.backup.Protocol.GoogleAnalytics.Event;
import com.galravo.backup.Protocol.GoogleAnalytics.TrackerFactory;
import com.galravo.backup.Protocol.SaveSettings;
import com.galravo.backup.Protocol.SyncProfile.SyncProfile;
import com.galravo.backup.Protocol.Unsubscriber;
import com.galravo.backup.R;
import com.galravo.backup.ReceiversServices.DataSmsReceiver;
import com.galravo.backup.ReceiversServices.SyncService;
import com.galravo.backup.network.NetSettings;
import com.galravo.backup.utils.Utils2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

public abstract class AbstractBackupActivity extends AbstractActivity {

    /**
     * Key of a string extra read by resolveExtraOpenActivity. The values acted on are Sync, Cloud,
     * ExtendedSettings, Restore and Backup; any other value is removed from the intent and
     * otherwise ignored.
     */
    public static final String EXTRA_OPEN_ACTIVITY = "EXTRA_OPEN";

    //begin dialogs ids
    public static final int DIALOG_NO_SELECTION_FOR_BACKUP = 1000;

    /**
     * Each of these ids has its own case in onCreateDialog. An id with no case there falls through
     * to the superclass, so adding a dialog needs both a constant here and a matching case below.
     */
    public static final int DIALOG_INFORM_FOR_COS_UPGRADE = 1001;

    public static final int DIALOG_ELECTRIC_WARNING_BACKUP = 1002;

    public static final int DIALOG_CALENDAR_INFORM_ALERT = 1003;

    public static final int DIALOG_WARNING_NO_SMS_RESTORE = 1004;

    public static final int DIALOG_NOTIFICATION_FAST_BACKUP = 1005;

    public static final int DIALOG_SMS_NOT_SUPPORTED_ALERT = 1006;
    //end dialogs ids

    private ServiceConnection mServiceConnection = null;

    /**
     * Assigned only when onCreateDialog builds the pre-backup selection dialog, and read by
     * prepareForBackup steps 1 to 3 through getTmpProfile. Those steps therefore assume that
     * dialog has been created at least once; its tmp profile holds the types picked in the dialog
     * before they are saved.
     */
    private SettingsAdapter backupSettingsAdapter;

    /**
     * Builds this screen's layout. It runs on every onStart, unless the activity is about to be
     * recreated, and again after authentication, so an implementation must tolerate being called
     * more than once.
     */
    @Override
    public abstract void setContentView();

    /**
     * Dispatches on menuItem.ordinal(), not on the constant itself, so reordering MenuOption
     * changes which branch each item runs. Every branch first sends a ui tracking event with the
     * same value, then starts its flow; unknown ordinals do nothing.
     */
    protected void resolveSelectionAction(MainListAdapter.MenuOption menuItem) {
        Long eventValue = 2L;
        switch (menuItem.ordinal()) {
            case 0:
                TrackerFactory.getInstance(this).send(new Event("ui", "list_item_pressed", "backup", eventValue));
                // A mask of zero means no content type is selected for backup. The user gets an
                // info dialog and no backup is attempted.
                if (GProp.currentSyncProfile.getSelectedItemsBitMask(DBconstans.BackupActionType.Backup, false) == 0) {
                    showDialogNoThrow(DIALOG_NO_SELECTION_FOR_BACKUP);
                    return;
                }
                // These profiles skip the warning here. PELE, VAYO, CELLCOM and NETVISION get it
                // later in prepareForBackup step 2, after choosing types in dialog 203.
                if (isToShowElectricWarning(GProp.currentSyncProfile, false)
                        && NetSettings.profile != NetSettings.ProfileName.PELE
                        && NetSettings.profile != NetSettings.ProfileName.VAYO
                        && NetSettings.profile != NetSettings.ProfileName.CELLCOM
                        && NetSettings.profile != NetSettings.ProfileName.NETVISION
                        && NetSettings.profile != NetSettings.ProfileName.ORANGE
                        && NetSettings.profile != NetSettings.ProfileName._012) {
                    showDialogNoThrow(DIALOG_ELECTRIC_WARNING_BACKUP);
                    return;
                }
                // startBackupActivity returns true when the current profile has its own backup
                // screen and that screen was opened; only otherwise does the generic chain start
                // at step 0. The two further profiles excluded from the warning above are both
                // ones that open their own screen here.
                if (!startBackupActivity(false)) {
                    prepareForBackup(0);
                }
                break;
            case 1:
                TrackerFactory.getInstance(this).send(new Event("ui", "list_item_pressed", "backup_media", eventValue));
                startMediaBackup();
                break;
            case 2:
                TrackerFactory.getInstance(this).send(new Event("ui", "list_item_pressed", "restore_media", eventValue));
                // For media restore, the stored flag alone decides whether the mobile-data
                // confirmation appears; the current network type is not checked on this path.
                // Accept in that dialog calls startMediaRestore.
                if (!GProp.appProperties.isToAcceptMediaBackupAndRestoreUpon3GConnection) {
                    showDialogNoThrow(C.DIALOG_DO_MEDIA_RESTORE_MEDIA_WITH_MOBILE_CONNECTION);
                    return;
                }
                startMediaRestore();
                break;
            case 3:
                TrackerFactory.getInstance(this).send(new Event("ui", "list_item_pressed", "restore", eventValue));
                prepareForRestore(0);
                break;
            case 4:
                TrackerFactory.getInstance(this).send(new Event("ui", "list_item_pressed", "upgrade_cos", eventValue));
                startActivity(new Intent(this, ChangeCoSActivity.class));
                break;
            case 5:
                TrackerFactory.getInstance(this).send(new Event("ui", "list_item_pressed", "settings", eventValue));
                // UI suspension comes before the settings screen opens. Which screen opens depends
                // on the provider setting for network and extended settings.
                DataSmsReceiver.suspendUI();
                if (GProp.ProviderSetting.isToUseNetworkAndExtendedSettings()) {
                    startActivity(new Intent(this, ExtendedSettingsActivity.class));
                    break;
                }
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case 6:
                TrackerFactory.getInstance(this).send(new Event("ui", "list_item_pressed", "explore", eventValue));
                try {
                    Intent exploreIntent = new Intent();
                    // The target is named by a string, so the class is resolved only at run time
                    // and a rename would not be caught at build time. Any failure to start is
                    // logged instead of propagating, and suspendUI runs only after a successful
                    // start.
                    exploreIntent.setClassName(this, "com.galravo.backup.DispLogic.ExploreActivity");
                    startActivity(exploreIntent);
                    DataSmsReceiver.suspendUI();
                } catch (Exception e) {
                    BackupLog.log(Level.SEVERE, AbstractBackupActivity.class, "onItemClick", "EXPLORE: ", e);
                }
                break;
            case 7:
                TrackerFactory.getInstance(this).send(new Event("ui", "list_item_pressed", "cloud", eventValue));
                try {
                    // Implicit intent by action name; if nothing handles it, startActivity throws,
                    // the error is logged, and the UI stays unsuspended.
                    startActivity(new Intent("com.galravo.backup.CloudView"));
                    DataSmsReceiver.suspendUI();
                } catch (Exception e) {
                    BackupLog.log(Level.SEVERE, AbstractBackupActivity.class, "onItemClick", "Cloud: ", e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * True only when both the global switch and the user's show-warning preference are on and the
     * backup selection includes image, audio or video files. For example, a mask containing only a
     * contacts bit yields false. isTmpProfile picks the unsaved dialog selection instead of the
     * stored one.
     */
    protected boolean isToShowElectricWarning(final SyncProfile syncProfile, boolean isTmpProfile) {
        if (GProp.isToShowElectricWarning && GProp.appProperties.showMediaElectricWarning) {
            int bitMask = syncProfile.getSelectedItemsBitMask(DBconstans.BackupActionType.Backup, isTmpProfile);
            return ((bitMask & DBconstans.ContentType.Image_File.bitWise) != 0
                    || (bitMask & DBconstans.ContentType.Audio_File.bitWise) != 0
                    || (bitMask & DBconstans.ContentType.Video_File.bitWise) != 0);
        } else {
            return false;
        }
    }

    /**
     * Steps are entry points into one chain: 1 falls through to 2 and 2 to 3, and a dialog that
     * needs an answer breaks out. Dialog 203's OK resumes at 1, the 3G dialog 204 at 2, and the
     * electric warning at 3 for PELE, VAYO, CELLCOM and NETVISION, otherwise at 0.
     */
    private void prepareForBackup(int step) {
        switch (step) {
            default:
                break;
            case 0:
                // Suspending the UI first applies to every profile, including the one that leaves
                // for its own main screen on the next line.
                DataSmsReceiver.suspendUI();
                if (NetSettings.profile == NetSettings.ProfileName._012) {
                    startActivity(new Intent("com.galravo._012_MAIN"));
                    break;
                }
                if(NetSettings.profile == NetSettings.ProfileName.PELE
                        || NetSettings.profile == NetSettings.ProfileName.VAYO
                        || NetSettings.profile == NetSettings.ProfileName.CELLCOM
                        || NetSettings.profile == NetSettings.ProfileName.NETVISION) {
                    // This group chooses types in the pre-backup dialog, whose OK resumes the
                    // chain at step 1. Every other profile starts the backup at once with its
                    // stored selection.
                    showDialogNoThrow(C.DIALOG_PRE_BACKUP);
                } else {
                    startBackup();
                }
                break;
            case 1:
                // Reads the unsaved selection from the pre-backup dialog's adapter, so this step
                // needs that dialog to have been created. The file mask may cover several bits;
                // any one of them being selected counts as media.
                int bitMask = backupSettingsAdapter.getTmpProfile().getSelectedItemsBitMask(DBconstans.BackupActionType.Backup, true);
                try {
                    if (!GProp.appProperties.isToAcceptMediaBackupAndRestoreUpon3GConnection
                            && (bitMask & DBconstans.ContentType.File.bitWise) != 0) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

                        // Any exception during this check, for example when no network is active,
                        // is logged and ends the chain without backing up. On a mobile connection
                        // the confirmation dialog stops the chain here; its Accept resumes at step
                        // 2, skipping this check.
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            showDialogNoThrow(C.DIALOG_DO_BACKUP_MEDIA_WITH_MOBILE_CONNECTION);
                            break;
                        }
                    }
                } catch (Exception e) {
                    BackupLog.log(Level.WARNING, "Unable to analyze 3G connectivity issue won't proceed with backup prepare", e);
                    break;
                }
            case 2:
                // Reached by falling through from step 1 or directly from the mobile-data dialog.
                // Two profiles never see the electric warning at this point; for the rest it
                // breaks the chain, and its Continue re-enters at step 3 for the dialog-driven
                // profiles.
                if (NetSettings.profile != NetSettings.ProfileName.ORANGE
                        && NetSettings.profile != NetSettings.ProfileName._012
                        && isToShowElectricWarning(backupSettingsAdapter.getTmpProfile(), true)) {
                    showDialogNoThrow(DIALOG_ELECTRIC_WARNING_BACKUP);
                    break;
                }
            case 3:
                // The mask is read again because step 3 can also be entered directly. With a zero
                // mask nothing is saved or started and the selection dialog stays open.
                int bitWise = backupSettingsAdapter.getTmpProfile().getSelectedItemsBitMask(DBconstans.BackupActionType.Backup, true);
                if (bitWise != 0) {
                    // Saves the chosen types before the backup starts. The callbacks manage the
                    // progress dialog and the selection dialog: success starts the backup, an
                    // error shows the critical error dialog, and an abort just closes everything.
                    new SaveSettings(new AbstractTransaction.IConnection<SaveSettings>() {
                        // Each removal is wrapped separately, so a failure removing the progress
                        // dialog does not stop removal of the canceling dialog.
                        private void removeDialogs() {
                            try {
                                removeDialogNoThrow(C.DIALOG_SAVING_BACKUP_PROFILE);
                            } catch (Exception e) {
                            }
                            try {
                                removeDialogNoThrow(C.DIALOG_CANCELING);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onConnectionStart(SaveSettings settings) {
                            showDialogNoThrow(C.DIALOG_SAVING_BACKUP_PROFILE);
                        }

                        @Override
                        public void onConnectionEnd(SaveSettings settings) {
                            // The backup starts before the selection and progress dialogs are
                            // removed. Removing the selection dialog, not only dismissing it,
                            // makes the next backup rebuild it with a fresh adapter and tmp
                            // profile.
                            startBackup();
                            try {
                                removeDialogNoThrow(C.DIALOG_PRE_BACKUP);
                            } catch (Exception e) {
                            }
                            removeDialogs();
                        }

                        @Override
                        public void onConnectionError(SaveSettings settings, Exception e) {
                            // The selection dialog stays open here; the critical error dialog
                            // removes it when that dialog is clicked or cancelled.
                            removeDialogs();
                            showDialogNoThrow(C.DIALOG_CRITICAL_CONNECTION_ERROR);
                        }

                        @Override
                        public void onConnectionAborted(SaveSettings settings) {
                            removeDialogs();
                            try {
                                removeDialogNoThrow(C.DIALOG_PRE_BACKUP);
                            } catch (Exception e) {
                            }
                        }
                    }, DBconstans.BackupActionType.Backup, bitWise).connect();
                }
                break;
        }
    }

    /**
     * Same stepped fall-through pattern as prepareForBackup, but the mask always comes from
     * GProp.currentSyncProfile for the Restore action, not from a dialog adapter. Step 0 shows the
     * type selection, step 1 checks mobile data, step 2 starts the sync service.
     */
    protected void prepareForRestore(int step) {
        switch (step) {
            default:
                break;
            case 0:
                // Removing before showing discards any cached instance, so onCreateDialog builds a
                // new adapter that reflects the selection duplicated from backup on the next line.
                removeDialogNoThrow(C.DIALOG_PRE_RESTORE);
                if (GProp.isToDuplicateStatesFromBackup) {
                    GProp.currentSyncProfile.duplicateSelectionList(DBconstans.BackupActionType.Backup);
                }
                showDialogNoThrow(C.DIALOG_PRE_RESTORE);
                break;
            case 1:
                // Step 1 is entered from the pre-restore dialog click or, on newer platforms,
                // after the app becomes the default SMS handler. A network-check exception is
                // logged and stops the restore; on mobile data the confirmation's Accept resumes
                // at step 2.
                int iBitWise = GProp.currentSyncProfile.getRawSyncValidItems(DBconstans.BackupActionType.Restore);
                try {
                    if (!GProp.appProperties.isToAcceptMediaBackupAndRestoreUpon3GConnection
                            && (iBitWise & DBconstans.ContentType.File.bitWise) != 0) {
                        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            showDialogNoThrow(C.DIALOG_DO_RESTORE_MEDIA_WITH_MOBILE_CONNECTION);
                            break;
                        }
                    }
                } catch (Exception e) {
                    BackupLog.log(Level.WARNING, "Unable to analyze 3G connectivity issue won't proceed with backup prepare", e);
                    break;
                }
            case 2:
                // Read again because the mobile-data dialog enters at step 2 directly. With a zero
                // mask nothing happens and the pre-restore dialog stays visible.
                iBitWise = GProp.currentSyncProfile.getRawSyncValidItems(DBconstans.BackupActionType.Restore);
                if (iBitWise != 0) {
                    DataSmsReceiver.suspendUI();
                    try {
                        // Dismiss rather than remove, so the cached selection dialog is reused the
                        // next time it is shown without going through step 0.
                        dismissDialogNoThrow(C.DIALOG_PRE_RESTORE);
                    } catch (Exception e) {
                    }
                    // The restore runs in SyncService; the intent carries the notification-bar
                    // preference, the action type by enum name and the selected types mask.
                    Intent i = new Intent(this, SyncService.class);
                    i.putExtra("useNotificationBar", GProp.isToUseNotificationBar);
                    i.putExtra("EXTRA_BACKUP_ACTION_TYPE", DBconstans.BackupActionType.Restore.name());
                    i.putExtra(C.ITEMS_BITWISE, iBitWise);
                    startService(i);
                }
        }
    }

    /**
     * Returns true only when it has launched the request to become the default SMS app; the
     * restore then continues in onActivityResult. It returns false below API level 19, when SMS is
     * not selected for restore, when this app is already the default, or when no activity handles
     * the action.
     */
    private boolean startKitKatDefaultSMSApplicationLogic() {
        if (Integer.parseInt(android.os.Build.VERSION.SDK) < 19) {
            return false;
        }
        boolean isSmsSelectedRestrore = GProp.currentSyncProfile.getProfileItem(DBconstans.ContentType.SMS, DBconstans.BackupActionType.Restore).isSelected();
        if (!isSmsSelectedRestrore) {
            return false;
        }
        String defaultPackage = Telephony.Sms.getDefaultSmsPackage(this);
        boolean isAppDefaultPackage = getPackageName().equals(defaultPackage);
        // SMS selection is already known to be true here, so this condition reduces to whether
        // this package is the current default SMS app.
        if ((isAppDefaultPackage && isSmsSelectedRestrore)
                || (!isAppDefaultPackage && !isSmsSelectedRestrore)) {
            return false;
        }

        Intent intent = new Intent("com.galravo.backup.action.SET_DEFAULT_SMS_RECEIVER");
        try {
            startActivityForResult(intent, REQUEST_SET_ME_SMS_DEFAULT);
        } catch (ActivityNotFoundException anf) {
            BackupLog.log(Level.WARNING, "Activity PrepareSmsActivity is not defined in application manifest", anf);
            return false;
        }
        return true;
    }

    private final int REQUEST_SET_ME_SMS_DEFAULT = 1;
    private final int REQUEST_REMOVE_ME_SMS_DEFAULT = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful default-SMS request resumes the restore at step 1. Any other result leaves
        // the restore unstarted.
        switch (requestCode) {
            case REQUEST_SET_ME_SMS_DEFAULT:
                if (resultCode == RESULT_OK) {
                    prepareForRestore(1);
                }
                break;
            // The permissions request started in onCreate. Cancelling it closes the
            // application.
            case BackupActivity.REQUEST_CODE_PERMISSIONS_REQUEST:
                if (resultCode == RESULT_CANCELED) {
                    GProp.killMe(this);
                }
                break;
        }
    }

    private void startMediaBackup() {
        // Both media entry points share the class-of-service check; when it fails, a dialog
        // explains why and no activity starts.
        if (!confirmMediaBackupOrRestore()) {
            return;
        }
        DataSmsReceiver.suspendUI();
		// The grid or list variant of the media screen is chosen by the provider setting; both
		// receive the MediaBackup action type by enum name.
		Intent backupIntent = new Intent(this,
				GProp.ProviderSetting.isMediaViewGridEnabled() ? MediaBackup2Activity.class : MediaBackupActivity.class);
        backupIntent.putExtra("EXTRA_BACKUP_ACTION_TYPE",
                DBconstans.BackupActionType.MediaBackup.name());
        startActivity(backupIntent);
    }

    private void startMediaRestore() {
        if (!confirmMediaBackupOrRestore()) {
            return;
        }
        DataSmsReceiver.suspendUI();
        // Media restore always uses the list screen, whatever the grid setting.
        Intent restoreIntent = new Intent(this, MediaBackupActivity.class);
        restoreIntent.putExtra("EXTRA_BACKUP_ACTION_TYPE", DBconstans.BackupActionType.MediaRestore.name());
        startActivity(restoreIntent);
    }

    /**
     * Masks the current class of service's availability with the file mask. All file bits present
     * allows media. Some but not all (say the mask has three bits and only one is available) is
     * treated as a critical error. None shows a notice at the top level, or otherwise offers the
     * upgrade dialog.
     */
    private boolean confirmMediaBackupOrRestore() {
        int fileStates = authenticatorBinder.getCurrentCoS().getItemAvailabilityStates() & DBconstans.ContentType.File.bitWise;
        if (fileStates == DBconstans.ContentType.File.bitWise) {
            return true;
        }
        if (fileStates != 0) {
            showDialogNoThrow(new BackupDialog.Builder(C.DIALOG_CRITICAL).
                    setTitleTextViewData("Critical error!").
                    setBodyTextViewData("COS enables partial media selection!"));
            return false;
        }
        if (authenticatorBinder.getCurrentCoS().isHighestCos()) {
            showDialogNoThrow(new BackupDialog.Builder(C.DIALOG_INFO).
                    setTitleTextViewData("Notice").
                    setBodyTextViewData("You have reached cos maximum level and it does not support media").
                    setPositiveButtonData(R.string.OK));
            return false;
        }
        showDialogNoThrow(DIALOG_INFORM_FOR_COS_UPGRADE);
        return false;
    }

    /**
     * Hook for subclasses; returning false skips the permission screen that onCreate would
     * otherwise launch.
     */
    protected boolean canRequestForPermissions() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Publishes this instance through a static field before anything else, so code holding
        // DispManager sees the newest main activity.
        DispManager.mainActivity = this;

        if(canRequestForPermissions()) {
            // A null intent means nothing needs requesting. Otherwise the request runs for a
            // result, and a cancelled result closes the application in onActivityResult.
            Intent permissionsRequestIntent = PermissionsRequestActivity.getActivityIntentIfNeeded(this);

            if (permissionsRequestIntent != null) {
                // The result is handled in onActivityResult; a zero transition keeps the
                // permission screen from animating in.
                startActivityForResult(permissionsRequestIntent, BackupActivity.REQUEST_CODE_PERMISSIONS_REQUEST);
                overridePendingTransition(0, 0);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // UI updates resume only when no sync is running, so a backup or restore in progress keeps
        // the UI suspended.
        if (!SyncService.isServiceRunning()) {
            DataSmsReceiver.resumeUI();
        }
        // When the activity is about to be recreated, building the layout here would be wasted, so
        // onStart stops after the UI resume check.
        if (needsToBeRecreated) {
            return;
        }
        setContentView();
        updateHeaderData();
    }

    @Override
    public void onAuthenticated() {
        // Profiles with their own post-authentication screen leave here after clearing the
        // connection dialogs. Otherwise the layout is rebuilt, then at most one startup notice is
        // shown: the SMS notice takes precedence, and the calendar alert follows when that notice
        // closes.
        if (startBackupActivity(true)) {
            dismissConnectionDialogs();
            return;
        }
        setContentView();
        dismissConnectionDialogs();
        if (!showSmsNotSupportedAnymoreIfNeeded()) {
            showCalenderInformAlertIfNeeded();
        }
    }

    /**
     * Handles a one-shot request to jump to a screen or flow. The extra is removed before acting,
     * so a later call on the same intent does nothing. A null intent or a missing extra returns
     * early.
     */
    protected void resolveExtraOpenActivity() {
        Intent data = getIntent();
        if (data == null) {
            return;
        }
        String extra = data.getStringExtra(EXTRA_OPEN_ACTIVITY);
        if (extra == null) {
            return;
        }
        data.removeExtra(EXTRA_OPEN_ACTIVITY);
        if (extra.equals("Sync")) {
            startActivity(new Intent(this, SyncActivity.class));
        } else if (extra.equals("Cloud")) {
            startActivity(new Intent("com.galravo.backup.CloudView"));
        } else if (extra.equals("ExtendedSettings")) {
            startActivity(new Intent(this, ExtendedSettingsActivity.class));
        } else if (extra.equals("Restore")) {
            prepareForRestore(0);
        } else if (extra.equals("Backup")) {
            prepareForBackup(0);
        }
    }

    /**
     * Returns true when a profile-specific main screen was opened. afterAuth distinguishes the
     * post-login call from the menu's backup pick: two profiles open after login only on the first
     * run, one never does after login, and one always opens its screen. Any start failure is
     * logged and yields false.
     */
    private boolean startBackupActivity(boolean afterAuth) {
        try {
            switch (NetSettings.profile) {
                case ORANGE:
                case SMILE_012:
                    if (afterAuth && !GProp.appProperties.isFirstRun) {
                        return false;
                    }
                    startActivity(new Intent("com.galravo.PARTNER_MAIN"));
                    break;
                case HOT_MOBILE:
                    if (afterAuth) {
                        return false;
                    }
                    startActivity(new Intent("com.galravo.HOT_MOBILE_MAIN"));
                    break;
                case _012:
                    startActivity(new Intent("com.galravo._012_CLOUD_MAIN"));
                    break;
                default:
                    return false;
            }

            return true;
        } catch (Exception e) {
            BackupLog.log(Level.SEVERE, "Unable to start PSettings activity:" + e);
            return false;
        } finally {
            // Runs on every return path, including the default case and exceptions, so the first
            // call of any kind clears and persists the first-run flag. The first-run check above
            // therefore succeeds at most once.
            if (GProp.appProperties.isFirstRun) {
                GProp.appProperties.isFirstRun = false;
                GProp.WriteProperties();
            }
        }
    }

    protected void updateHeaderData() {
        // Car-phone platforms show the Restore label. Otherwise a lastBackup below 1 shows the
        // no-backup text; for example 0 gives that text, while a positive timestamp is formatted
        // with the localized pattern string.
        if (GProp.platformConfig.isCarPhone()) {
            setText(header_subtitle_TextView, R.string.Restore);
        } else {
            setText(
                    header_subtitle_TextView,
                    GProp.appProperties.lastBackup < 1L ? getString(R.string.No_Last_backup_date) : getString(R.string.Last_backup_date) + ": " + new SimpleDateFormat(getString(R.string.Last_backup_date_format)).format(new Date(GProp.appProperties.lastBackup))

            );
        }
    }

    /**
     * Does nothing until provisioning exists. The splash appears first; one profile without a
     * stored uKey goes to the one-time-password dialog, others may divert to the Wi-Fi dialog;
     * only when neither applies does provisioning connect here.
     */
    public void doConnection() {
        if (GProp.pProvisioning == null) {
            return;
        }
        showDialogNoThrow(C.DIALOG_SPLASH);
        BackupLog.log(Level.INFO, "Showing splash AbstractBackupActivity doConnection");
        if (NetSettings.profile == NetSettings.ProfileName.PELE) {
            if (GProp.appProperties.uKey == null || "".equals(GProp.appProperties.uKey)) {
                doOTP_Dialog(GProp.pProvisioning, GProp.pProvisioning);
                return;
            }
        } else if (checkAndStartWIFIDialog()) {
            return;
        }
        GProp.pProvisioning.doConnection();
    }

    @Override
    protected void onResume() {
        // Mirrors onStart: the UI resumes before the superclass's onResume runs, but only when no
        // sync is in progress.
        if (!SyncService.isServiceRunning()) {
            DataSmsReceiver.resumeUI();
        }
        super.onResume();
    }

    public void openURI(Uri tLink) {
        startActivity(new Intent(Intent.ACTION_VIEW, tLink));
    }

    public void updateApplication() {
        // The update page opens in whatever handles the view intent, and then the application is
        // closed.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(NetSettings.UPDATE_URL)));
        killMe();
    }

    public void dismissConnectionDialogs() {
        // All steps share one try block, so an exception from an earlier dismissal skips the
        // remaining ones; the agreement and regulation dialogs are dismissed only when set.
        try {
            dismissDialogNoThrow(C.DIALOG_SPLASH);
            dismissDialogNoThrow(C.DIALOG_SPLASH2);
            removeDialogNoThrow(C.DIALOG_PLEASE_WAIT);
            if (C.agreementDialog != null) {
                C.agreementDialog.dismiss();
            }
            if (C.regulationDialog != null) {
                C.regulationDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog alert;
        View diaView;
        // Each case builds a fresh dialog. Cases whose handlers call removeDialogNoThrow are
        // rebuilt on the next show, while dismissed ones are reused with their old state.
        switch (id) {
            case DIALOG_NO_SELECTION_FOR_BACKUP:
                alert = new BackupDialog(this, BackupDialog.DialogType.INFO, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismissDialogNoThrow(DIALOG_NO_SELECTION_FOR_BACKUP);
                    }
                });
                ((BackupDialog) alert).setMessage(R.string.The_backup_operation_is);
                return alert;
            case DIALOG_INFORM_FOR_COS_UPGRADE:
                alert = new BackupDialog(this, BackupDialog.DialogType.CONFIRM, new OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                startActivity(new Intent(AbstractBackupActivity.this, ChangeCoSActivity.class));
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                ((BackupDialog) alert).setTitle(R.string.DIALOG_TITLE_MEDIA_UNSUPPORTED_BY_CURRENT_COS);
                ((BackupDialog) alert).setMessage(R.string.DIALOG_MESSAGE_MEDIA_UNSUPPORTED_BY_CURRENT_COS);
                return alert;
            case DIALOG_ELECTRIC_WARNING_BACKUP:
                // The dialog is created before its click listener so the listener can read the
                // checkbox from the final reference.
                final BackupDialog electricDialog =
                        new BackupDialog(this, BackupDialog.DialogType.INFO, null, new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dismissDialogNoThrow(DIALOG_ELECTRIC_WARNING_BACKUP);
                            }
                        });
                electricDialog.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeDialogNoThrow(DIALOG_ELECTRIC_WARNING_BACKUP);
                        // A checked box stores false, hiding the warning next time. The dialog is
                        // removed rather than dismissed, so it is rebuilt with the box checked
                        // again.
                        GProp.appProperties.showMediaElectricWarning = !electricDialog.isChecked();
                        GProp.WriteProperties();
                        if (!startBackupActivity(false)) {
                            // PELE, VAYO, CELLCOM and NETVISION reach this dialog from step 2
                            // after dialog 203, so they resume at 3. The others come from the
                            // menu and start again at 0.
                            prepareForBackup(NetSettings.profile == NetSettings.ProfileName.PELE || NetSettings.profile == NetSettings.ProfileName.VAYO
                                    || NetSettings.profile == NetSettings.ProfileName.CELLCOM || NetSettings.profile == NetSettings.ProfileName.NETVISION ? 3 : 0);
                        }
                    }
                });
                electricDialog.setMessage(R.string.DIALOG_MEDIA_ELECTRIC_WARNING_MGS);
                electricDialog.setCheckBoxMessage(R.string.HIDE_THIS_MESSAGE);
                electricDialog.setButtonText(Dialog.BUTTON_POSITIVE, R.string.Continue);
                // Checked by default, so pressing Continue without touching the box turns the
                // warning off.
                electricDialog.setChecked(true);
                return electricDialog;
            case DIALOG_CALENDAR_INFORM_ALERT:
                final BackupDialog electricDialog1 =
                        new BackupDialog(this, BackupDialog.DialogType.INFO, null, new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                try {
                                    removeDialogNoThrow(DIALOG_CALENDAR_INFORM_ALERT);
                                } catch (Exception e) {
                                }
                            }
                        });
                electricDialog1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            removeDialogNoThrow(DIALOG_CALENDAR_INFORM_ALERT);
                        } catch (Exception e) {
                        }
                        // Unlike the electric warning, this box starts unchecked, so OK alone
                        // keeps the calendar alert enabled; cancel only removes the dialog and
                        // leaves the preference unchanged.
                        GProp.appProperties.showCalendarInformAlert = !electricDialog1.isChecked();
                        GProp.WriteProperties();
                    }
                });
                electricDialog1.setMessage(R.string.DIALOG_CALENDAR_INFORM_ALERT);
                electricDialog1.setCheckBoxMessage(R.string.HIDE_THIS_MESSAGE);
                electricDialog1.setButtonText(Dialog.BUTTON_POSITIVE, R.string.OK);
                electricDialog1.setChecked(false);
                return electricDialog1;
            case DIALOG_WARNING_NO_SMS_RESTORE:
                // The checkbox shows the inverse of the stored flag, and each toggle is written
                // immediately, without waiting for Continue.
                return new BackupDialog.Builder(DIALOG_WARNING_NO_SMS_RESTORE).
                        setTitleTextViewData(R.string.KitKatSMS_DIALOG_NO_SMS_RESTORE_TITLE).
                        setBodyTextViewData(R.string.KitKatSMS_DIALOG_NO_SMS_RESTORE_MESSAGE).
                        setTbSaveChangesData(R.string.HIDE_THIS_MESSAGE).
                        setChbSaveChangesData(!GProp.appProperties.isToShowKitKatNoSmsRestoreNotification).
                        setChbCheckListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                GProp.appProperties.isToShowKitKatNoSmsRestoreNotification = !isChecked;
                                GProp.WriteProperties();
                            }
                        }).
                        setPositiveButtonData(R.string.Continue).
                        build(this);
            // Continue calls startBackup directly, so a fast backup skips the mobile-data check,
            // the electric warning and the settings save of steps 1 to 3.
            case DIALOG_NOTIFICATION_FAST_BACKUP:
                return new BackupDialog.Builder(DIALOG_NOTIFICATION_FAST_BACKUP).
                        setTitleTextViewData(R.string.DIALOG_TITLE_FAST_BACKUP).
                        setBodyTextViewData(R.string.DIALOG_MESSAGE_FAST_BACKUP).
                        setPositiveButtonData(R.string.Continue).setClickListener(new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    startBackup();
                                }
                            }
                        }).
                        build(this);
            case DIALOG_SMS_NOT_SUPPORTED_ALERT:
                // Cancel and button click do the same three things: remove the notice, offer the
                // calendar alert it was holding back, and clear the flag so the notice appears at
                // most once. Write failures are ignored.
                alert = new BackupDialog(this, BackupDialog.DialogType.INFO, null, new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialogNoThrow(DIALOG_SMS_NOT_SUPPORTED_ALERT);
                        showCalenderInformAlertIfNeeded();
                        try {
                            GProp.appProperties.isToShowSmsNotSupportedNotification = false;
                            GProp.WriteProperties();
                        } catch (Exception e) {
                        }
                    }
                });
                ((BackupDialog) alert).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialogNoThrow(DIALOG_SMS_NOT_SUPPORTED_ALERT);
                        showCalenderInformAlertIfNeeded();
                        try {
                            GProp.appProperties.isToShowSmsNotSupportedNotification = false;
                            GProp.WriteProperties();
                        } catch (Exception e) {
                        }
                    }
                });
                ((BackupDialog) alert).setMessage(R.string.dialog_sms_not_supported_anymore);
                ((BackupDialog) alert).setButtonText(Dialog.BUTTON_POSITIVE, R.string.Close);
                return alert;
            case C.DIALOG_PRE_BACKUP:
                // Assigning the field here is what gives prepareForBackup steps 1 to 3 their tmp
                // profile; the adapter is built for the Backup action with the fast-backup option
                // passed through.
                backupSettingsAdapter =
                        new SettingsAdapter(this, DBconstans.BackupActionType.Backup, true, GProp.isFastBackupEnabled);
                LayoutInflater lInflater = LayoutInflater.from(this);
                diaView = lInflater.inflate(R.layout.settings_list_dialog, null);
                ((ListView) diaView.findViewById(R.id.settings_list_view)).setAdapter(backupSettingsAdapter);
                ((ListView) diaView.findViewById(R.id.settings_list_view)).setOnItemClickListener(backupSettingsAdapter);
                BackupDialog settingsDialog =
                        new BackupDialog(this, BackupDialog.DialogType.NDEF, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK continues the backup at step 1. The neutral button dismisses
                                // the dialog, keeping it cached, and opens the fast-backup
                                // confirmation instead. The negative button has no action here.
                                switch (whichButton) {
                                    case Dialog.BUTTON_POSITIVE:
                                        prepareForBackup(1);
                                        break;
                                    case Dialog.BUTTON_NEUTRAL:
                                        dialog.dismiss();
                                        showDialogNoThrow(DIALOG_NOTIFICATION_FAST_BACKUP);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        break;
                                }
                            }
                        });

                settingsDialog.setTitle(R.string.Backup_choose_types_title);
                settingsDialog.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.OK);
                // Cancel removes the dialog, so the next backup builds a new adapter and discards
                // unsaved selections.
                settingsDialog.setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            removeDialogNoThrow(C.DIALOG_PRE_BACKUP);
                        } catch (Exception e) {
                        }
                    }
                });
                backupSettingsAdapter.setDialogRef(settingsDialog);
                // With fast backup enabled, the list is wrapped under the fast or normal radio
                // group; otherwise the plain list view is attached.
                settingsDialog.setAdditionalView(GProp.isFastBackupEnabled ? prepareViewForFastBackup(diaView) : diaView);
                return settingsDialog;
            case C.DIALOG_CRITICAL_CONNECTION_ERROR:
                // Both the click and the cancel path remove the pre-backup dialog, so a retry
                // after a failed save starts with a fresh selection.
                BackupDialog failureDialog = new BackupDialog(this, BackupDialog.DialogType.WARNING, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            removeDialogNoThrow(C.DIALOG_PRE_BACKUP);
                        } catch (Exception e) {
                        }
                        dialog.dismiss();
                    }
                });
                failureDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            removeDialogNoThrow(C.DIALOG_PRE_BACKUP);
                        } catch (Exception e) {
                        }
                        dialog.dismiss();
                    }
                });
                failureDialog.setMessage(getText(R.string.Procedure_failure));
                return failureDialog;
            case C.DIALOG_LANGUAGE_SELECTOR:
                diaView = LayoutInflater.from(this).inflate(R.layout.settings_list_dialog, null);
                ListView languageList = (ListView) diaView.findViewById(R.id.settings_list_view);
                LanguageAdapter languageAdapter = new LanguageAdapter(this);
                languageList.setAdapter(languageAdapter);
                languageList.setOnItemClickListener(languageAdapter);
                return new BackupDialog.Builder().setTitleTextViewData(R.string.Language).setAdditionalView(diaView).setDialogStyle(R.style.GreyHeaderDialog)
                        .build(this);
            case C.DIALOG_SYNC_STARTUP_SELECTOR:
                final AutoStartSyncAdapter autoStartAdapter = new AutoStartSyncAdapter(this);
                BackupDialog autoStartDialog = new BackupDialog(this, BackupDialog.DialogType.NDEF, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            removeDialogNoThrow(C.DIALOG_SYNC_STARTUP_SELECTOR);
                        } catch (Exception e) {
                        }
                        // Only OK copies the adapter's choice into the auto-start preference and
                        // persists it; cancel removes the dialog and leaves the preference
                        // unchanged.
                        GProp.appProperties.isStartUpAutoStartSync = autoStartAdapter.isStartUpAutoStartSync();
                        GProp.WriteProperties();
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            removeDialogNoThrow(C.DIALOG_SYNC_STARTUP_SELECTOR);
                        } catch (Exception e) {
                        }
                    }
                });
                autoStartDialog.setTitle(R.string.CarPhone_AutoStartUp_DialogTitle);
                autoStartDialog.setButtonText(Dialog.BUTTON_POSITIVE, R.string.OK);
                diaView = LayoutInflater.from(this).inflate(R.layout.settings_list_dialog, null);
                ListView autoStartList = (ListView) diaView.findViewById(R.id.settings_list_view);
                autoStartList.setAdapter(autoStartAdapter);
                autoStartList.setOnItemClickListener(autoStartAdapter);

                autoStartDialog.setAdditionalView(diaView);
                return autoStartDialog;
            case C.DIALOG_REGULATION:
                return C.regulationDialog;
            case C.DIALOG_ABOUT:
                BackupDialog viewAbout = new BackupDialog(this, BackupDialog.DialogType.INFO, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialogNoThrow(C.DIALOG_ABOUT);
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialogNoThrow(C.DIALOG_ABOUT);
                    }
                });
                viewAbout.setTitle(getResources().getText(R.string.About) + " \"" + getResources().getText(R.string.My_Phone_Backup) + "\"");
                viewAbout.setMessage(composeAboutString());
                return viewAbout;
            case C.DIALOG_SPLASH:
                // Cancelling the splash closes the whole application, and the shared key listener
                // is attached to every splash instance.
                C.splashDialog = SplashFactory.getInstance().getSplashMainDialog(this);
                C.splashDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        killMe();
                    }
                });
                C.splashDialog.setOnKeyListener(dialogKeyListener);
                return C.splashDialog;
            case C.DIALOG_SPLASH2:
                Dialog splash2Dialog = SplashFactory.getInstance().getSplash2Dialog(this);
                // When the factory has no second splash, the previously stored splash dialog is
                // returned unchanged.
                if (splash2Dialog != null) {
                    try {
                        dismissDialogNoThrow(C.DIALOG_SPLASH);
                    } catch (Exception e) {
                    }
                    C.splashDialog = splash2Dialog;
                    C.splashDialog.setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            killMe();
                        }
                    });
                    C.splashDialog.setOnKeyListener(dialogKeyListener);
                }
                return C.splashDialog;
            case C.DIALOG_AGREEMENT:
                return C.agreementDialog;
            case C.DIALOG_PRE_RESTORE:
                // The restore adapter is built for the Restore action. Only one profile shows the
                // extra info view, and all but two profiles use the body dialog style.
                SettingsAdapter restoreAdapter = new SettingsAdapter(this, DBconstans.BackupActionType.Restore, true);
                diaView = LayoutInflater.from(this).inflate(R.layout.settings_list_dialog, null);
                if (NetSettings.profile == NetSettings.ProfileName.PELE) {
                    diaView.findViewById(R.id.settings_list_additional_info).setVisibility(View.VISIBLE);
                }
                ((ListView) diaView.findViewById(R.id.settings_list_view)).setAdapter(restoreAdapter);
                ((ListView) diaView.findViewById(R.id.settings_list_view)).setOnItemClickListener(restoreAdapter);
                BackupDialog restoreDialog = new BackupDialog.Builder()
                        .setDialogStyle(NetSettings.profile != NetSettings.ProfileName.ORANGE
                                && NetSettings.profile != NetSettings.ProfileName.SMILE_012
                                ? R.style.DialogStyleBody : R.style.GreyHeaderDialog)
                        .setDialogType(BackupDialog.DialogType.NDEF)
                        .setClickListener(new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If SMS restore is not enabled, or the default-SMS request was
                                // not launched, restore continues at step 1 now; otherwise it
                                // waits for onActivityResult.
                                if (!GProp.currentSyncProfile.getProfileItem(DBconstans.ContentType.SMS, DBconstans.BackupActionType.Restore).isEnabled()
                                        || !startKitKatDefaultSMSApplicationLogic()) {
                                    prepareForRestore(1);
                                }
                            }
                        }).setCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                PrepareSmsActivity.processNotificationRemoveFromDefaults(AbstractBackupActivity.this);
                                dialog.dismiss();
                            }
                        }).setTitleTextViewData(R.string.Restore_choose_types_title)
                        .setPositiveButtonData(R.string.OK).setAdditionalView(diaView)
                        .build(this);
                restoreAdapter.setDialogRef(restoreDialog);
                return restoreDialog;
            case C.DIALOG_DO_RESTORE_MEDIA_WITH_MOBILE_CONNECTION:
                return new BackupDialog.Builder(id).
                        setTitleTextViewData(R.string.DIALOG_TITLE_RESTORE_MEDIA_3G).
                        setBodyTextViewData(R.string.DIALOG_MESSAGE_RESTORE_MEDIA_3G).
                        setPositiveButtonData(R.string.Accept).
                        setNegativeButtonData(R.string.Cancel).
                        setClickListener(new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Accept resumes the restore at step 2, skipping the network
                                    // check, which would otherwise show this dialog again; cancel
                                    // and other buttons only close it.
                                    prepareForRestore(2);
                                }
                            }
                        }).setCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).build(this);
            case C.DIALOG_SAVING_BACKUP_PROFILE:
                // Shown by SaveSettings while the selection is saved; not cancelable, so the user
                // cannot dismiss it before a callback removes it.
                return new BackupDialog.Builder(C.DIALOG_SAVING_BACKUP_PROFILE).
                        setDialogType(BackupDialog.DialogType.PROGRESS_INDETERMINATE).
                        setCancelable(false).setBodyTextViewData(R.string.Please_wait).
                        build(this);
            case C.DIALOG_DO_BACKUP_MEDIA_WITH_MOBILE_CONNECTION:
                return new BackupDialog.Builder(id).
                        setTitleTextViewData(R.string.DIALOG_TITLE_BACKUP_MEDIA_3G).
                        setBodyTextViewData(R.string.DIALOG_MESSAGE_BACKUP_MEDIA_3G).
                        setPositiveButtonData(R.string.Accept).
                        setNegativeButtonData(R.string.Cancel).
                        setClickListener(new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Accept resumes backup at step 2, after the mobile-data
                                    // check.
                                    prepareForBackup(2);
                                }
                            }
                        }).setCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).build(this);
            case C.DIALOG_DO_MEDIA_BACKUP_MEDIA_WITH_MOBILE_CONNECTION:
                return new BackupDialog.Builder(id).
                        setTitleTextViewData(R.string.DIALOG_TITLE_MEDIA_BACKUP_MEDIA_3G).
                        setBodyTextViewData(R.string.DIALOG_MESSAGE_MEDIA_BACKUP_MEDIA_3G).
                        setPositiveButtonData(R.string.Accept).
                        setNegativeButtonData(R.string.Cancel).
                        setClickListener(new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Accept re-runs the media start, which repeats the
                                    // class-of-service check before opening the screen.
                                    startMediaBackup();
                                }
                            }
                        }).setCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).build(this);
            case C.DIALOG_DO_MEDIA_RESTORE_MEDIA_WITH_MOBILE_CONNECTION:
                return new BackupDialog.Builder(id).
                        setTitleTextViewData(R.string.DIALOG_TITLE_MEDIA_RESTORE_MEDIA_3G).
                        setBodyTextViewData(R.string.DIALOG_MESSAGE_MEDIA_RESTORE_MEDIA_3G).
                        setPositiveButtonData(R.string.Accept).
                        setNegativeButtonData(R.string.Cancel).
                        setClickListener(new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    startMediaRestore();
                                }
                            }
                        }).setCancelListener(new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        }).build(this);

        }
        // Ids with no case above, including any added to the superclass, are created there.
        return super.onCreateDialog(id);
    }

    /**
     * First called with false to ask for confirmation; Accept calls it again with true, which runs
     * the Unsubscriber transaction. Success clears local user data and closes the app; errors and
     * aborts show an info dialog and leave data in place.
     */
    protected void unsubscribe(boolean permit) {
        if (!permit) {
            doConfirmDialog(R.string.DIALOG_MESSAGE_UNSUBSCRIBE, null, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            unsubscribe(true);
                            dialog.dismiss();
                            break;
                        default:
                            dialog.dismiss();
                            break;
                    }
                }
            });
        } else {
            new Unsubscriber(new AbstractTransaction.IConnection() {
                @Override
                public void onConnectionStart(AbstractTransaction o) {
                    showDialogNoThrow(C.DIALOG_PLEASE_WAIT);
                }

                @Override
                public void onConnectionEnd(AbstractTransaction o) {
                    dismissDialogNoThrow(C.DIALOG_PLEASE_WAIT);
                    GProp.clearUserDataStorage();
                    killMe();
                }

                @Override
                public void onConnectionError(AbstractTransaction o, Exception e) {
                    dismissDialogNoThrow(C.DIALOG_PLEASE_WAIT);
                    doInfoDialog(R.string.DIALOG_MESSAGE_UNSUBSCRIBE_FAILURE);
                }

                @Override
                public void onConnectionAborted(AbstractTransaction o) {
                    dismissDialogNoThrow(C.DIALOG_PLEASE_WAIT);
                    doInfoDialog(R.string.DIALOG_MESSAGE_OPERATION_ABORTED);
                }
            }).connect();
        }
    }

    /**
     * Stacks the optional fast or normal selector above the given list in a vertical container.
     */
    protected View prepareViewForFastBackup(View contentView) {
        LinearLayout fastContainer = new LinearLayout(this);
        fastContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        fastContainer.setOrientation(LinearLayout.VERTICAL);
        if (GProp.isFastBackupEnabled) {
            RadioGroup fastSelector = (RadioGroup) getLayoutInflater().inflate(R.layout.fast_backup_radio_group, null);
            RadioButton fastRadio = (RadioButton) fastSelector.findViewById(R.id.fb_radio_fast);
            RadioButton normalRadio = (RadioButton) fastSelector.findViewById(R.id.fb_radio_normal);
            fastRadio.setTextAppearance(this, R.style.ListFont);
            normalRadio.setTextAppearance(this, R.style.ListFont);
            fastRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        isFastBackup = true;
                    }
                }
            });

            normalRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        isFastBackup = false;
                    }
                }
            });
            // The listeners are registered before this call, so checking the fast option sets
            // isFastBackup to true, making fast the starting choice each time the dialog is built.
            fastRadio.setChecked(true);
            fastContainer.addView(fastSelector);
        }

        fastContainer.addView(contentView);

        return fastContainer;
    }

    /**
     * Builds the About body from the version line, the last backup date (skipped on car phones)
     * and the remaining server space, each followed by a newline except the last.
     */
    private String composeAboutString() {
        StringBuilder aboutTxt = new StringBuilder(String.format(String.valueOf(getString(R.string.About_version)), GProp.APPLICATION_VERSION_NAME));
        aboutTxt.append("\n");
        if (!GProp.platformConfig.isCarPhone()) {
            if (GProp.appProperties.lastBackup > 0L) {
                // Uses a fixed day-month-year pattern, unlike the header, which uses a localized
                // pattern string.
                aboutTxt.append(String.format((String) getText(R.string.About_last_backup_date), new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(GProp.appProperties.lastBackup))));
            } else {
                aboutTxt.append((String) getText(R.string.About_No_last_backup_date));
            }
            aboutTxt.append("\n");
        }
        // A free-space value of 0 or less shows the no-space text; positive values are formatted
        // by Utils2.formatSize.
        if (GProp.appProperties.getServerFreeSpace() > 0L) {
            aboutTxt.append(String.format((String) getText(R.string.About_remaining_space), Utils2.formatSize(GProp.appProperties.getServerFreeSpace())));
        } else {
            aboutTxt.append(getText(R.string.About_No_remaining_space));
        }
        return aboutTxt.toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is read from the event, not from keyCode. Back opens the exit confirmation and
        // returns without calling the superclass; other keys go to the superclass.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                doExit();
                return false;
            default:
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void doExit() {
        new BackupDialog.Builder().setTitleTextViewData(R.string.Exit).setBodyTextViewData(R.string.to_quit).setPositiveButtonData(R.string.Accept).setNegativeButtonData(R.string.Cancel).setClickListener(new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // UI updates resume on any button before the dialog closes; only Accept closes the
                // application.
                DataSmsReceiver.resumeUI();
                dialog.dismiss();
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        killMe();
                        break;
                }
            }
        }).build(this).show();
    }

    /**
     * Shown only when the global and user flags are on, no sync is running, the app was not
     * auto-started, and either no calendar id exists or the platform hides calendars until an
     * account exists and none is present.
     */
    private void showCalenderInformAlertIfNeeded() {
        if (GProp.isToShowCalendarInformAlert
                && GProp.appProperties.showCalendarInformAlert
                && !SyncService.isServiceRunning()
                && !GProp.IS_AUTO_START
                && (GProp.dbManagment.getCalendarID() < 0 || (GProp.platformConfig.isToHideCalendarUntilThereAccount() && !GProp.dbManagment.hasCalendars()))) {
            showDialogNoThrow(DIALOG_CALENDAR_INFORM_ALERT);
        }
    }

    private boolean showSmsNotSupportedAnymoreIfNeeded() {
        if (GProp.isToInformSMSNotSupported && GProp.appProperties.isToShowSmsNotSupportedNotification) {
            // Dismissing first lets a cached instance be shown again cleanly. Returning true tells
            // onAuthenticated to hold back the calendar alert until this notice is closed.
            dismissDialogNoThrow(DIALOG_SMS_NOT_SUPPORTED_ALERT);
            showDialogNoThrow(DIALOG_SMS_NOT_SUPPORTED_ALERT);
            return true;
        }
        return false;
    }


}
