/*
 * Switches the system default SMS app either to this app or away from it, and reports the outcome
 * to its caller as an activity result. onCreate acts only for ACTION_SET_DEFAULT_SMS_RECEIVER on
 * API levels above JELLY_BEAN_MR2. It decides whether a change is needed and may show an
 * explanation dialog before runSwitchingSmsLogic picks the target package, asking the user when
 * there are several candidates. The system change-default screen answers in onActivityResult,
 * which records the previous default in private preferences so a later removal can restore it.
 * Static helpers show or cancel an ongoing notification that relaunches this activity in removal
 * mode while the app is the default.
 */
package com.galravo.backup.KitKatSMSRecieverStub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.BackupDialog;
import com.galravo.backup.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

public class PrepareSmsActivity extends Activity {

    /**
     * Intent action this activity responds to; the notification also uses it to relaunch the
     * activity in removal mode.
     */
    public static final String ACTION_SET_DEFAULT_SMS_RECEIVER = "com.galravo.backup.action.SET_DEFAULT_SMS_RECEIVER";
    /**
     * Result extra carrying the default SMS package as it was when the activity started.
     */
    public static final String EXTRA_WAS_SET_TO_PACKAGE = "EXTRA_WAS_SET_TO_PACKAGE";
    /**
     * Result extra carrying the default SMS package after a successful switch.
     */
    public static final String EXTRA_CURRENTLY_SET_TO_PACKAGE = "EXTRA_CURRENTLY_SET_TO_PACKAGE";

    public static final int RESULT_SET_ACCEPTED = RESULT_OK;
    public static final int RESULT_SET_REJECTED = RESULT_CANCELED;
    public static final int RESULT_ERROR = RESULT_FIRST_USER;


    /**
     * Boolean extra: true asks to stop being the default and hand over to another app, while false
     * or absent asks to become the default.
     */
    public static final String EXTRA_CLEAR_ME_FROM_DEFAULTS = "EXTRA_CLEAR_ME_FROM_DEFAULTS";
    public static final int NID_REMOVE_FROM_DEFAULTS = 2;/* Notification ID */

    /**
     * Preferences file and key for the remembered default SMS package, written on first read and
     * after each successful switch.
     */
    public static final String KIT_KAT_SMS_DATA_FILENAME = "KIT_KAT_SMS_DATA_FILENAME";
    public static final String SPREES_LAST_DEFAULT = "last_default";

    /**
     * Target of the switch. In removal mode it stays null until a package is chosen, which lets
     * runSwitchingSmsLogic be re-entered after the user picks one.
     */
    private String packageNameToSet = null;
    /**
     * Remembered default from preferences, or null when none fits, in which case candidate
     * packages are searched.
     */
    private String storedDefault = null;
    private String currentDefault = null;
    private boolean isToClearMe = false;
    /**
     * Package and activity launched directly, instead of the change-default screen, when this
     * package is the target.
     */
    private final ComponentName HANGOUT_COMPONENT_NAME = new ComponentName("com.google.android.talk", "com.google.android.talk.SigningInActivity");
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Build.VERSION.SDK is a string, hence the parse. Below API 19, or with another
            // action, the activity finishes without setting a result, so the caller sees
            // RESULT_CANCELED.
            if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.JELLY_BEAN_MR2 && ACTION_SET_DEFAULT_SMS_RECEIVER.equals(getIntent().getAction())) {
                // Runs before GProp.appProperties is read for the dialog flags below.
                GProp.initApplicationData(this);

                storedDefault = getLastDefaultSMSReceiver();
                currentDefault = Telephony.Sms.getDefaultSmsPackage(this);
                isToClearMe = getIntent().getBooleanExtra(EXTRA_CLEAR_ME_FROM_DEFAULTS, false);

                // set setWasSetToPackageValue in getIntent();
                String currentlyDefaultPackage = Telephony.Sms.getDefaultSmsPackage(this);
                // Both extras start as the current default; onActivityResult copies the first into
                // the result and replaces the second with the new package.
                getIntent().putExtra(EXTRA_WAS_SET_TO_PACKAGE, currentlyDefaultPackage);
                getIntent().putExtra(EXTRA_CURRENTLY_SET_TO_PACKAGE, currentlyDefaultPackage);

                // Nothing to change counts as accepted, for example asking to become the default
                // while already being it.
                if (!isOperationRequired()) {
                    setResult(RESULT_SET_ACCEPTED);

                    finish();
                } else {
                    // Each mode has its own show flag; when that flag is off, the switch starts at
                    // once without the dialog.
                    if ((isToClearMe && GProp.appProperties.isToShowKitKatDefaultResetSMSNotification)
                            || (!isToClearMe && GProp.appProperties.isToShowKitKatDefaultSMSNotification)) {
                        BackupDialog backupDialog = buildExplanationDialog();
                        backupDialog.show();
                    } else {
                        runSwitchingSmsLogic();
                    }
                }
            } else {
                finish();
            }
        } catch (Exception e) {
            BackupLog.log(Level.SEVERE, "Unexpected error: ", e);
            finish();
        }
    }

    /**
     * Cancelling, or any button other than positive, rejects and finishes; positive continues with
     * the switch. Ticking the hide option turns off the current mode's show flag and writes the
     * properties at once, and the checkbox starts ticked when that flag is already off.
     */
    private BackupDialog buildExplanationDialog() {
        return new BackupDialog.Builder()
                .setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResult(RESULT_SET_REJECTED);
                        dialog.dismiss();
                        PrepareSmsActivity.this.finish();
                    }
                })
                .setClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            runSwitchingSmsLogic();
                        } else {
                            setResult(RESULT_SET_REJECTED);
                            PrepareSmsActivity.this.finish();
                        }
                    }
                })
                .setTitleTextViewData(isToClearMe ? R.string.KitKatSMS_RETURN_DEFAULT_DIALOG_TITLE : R.string.KitKatSMS_CLEAR_DEFAULT_DIALOG_TITLE)
                .setBodyTextViewData(isToClearMe ? R.string.KitKatSMS_RETURN_DEFAULT_DIALOG_MESSAGE : R.string.KitKatSMS_CLEAR_DEFAULT_DIALOG_MESSAGE)
                .setChbSaveChangesData(isToClearMe ? !GProp.appProperties.isToShowKitKatDefaultResetSMSNotification : !GProp.appProperties.isToShowKitKatDefaultSMSNotification)
                .setTbSaveChangesData(R.string.HIDE_THIS_MESSAGE)
                .setChbCheckListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isToClearMe) {
                            GProp.appProperties.isToShowKitKatDefaultResetSMSNotification = !isChecked;
                        } else {
                            GProp.appProperties.isToShowKitKatDefaultSMSNotification = !isChecked;
                        }
                        GProp.WriteProperties();
                    }
                })
                .setPositiveButtonData(R.string.Continue)
                .build(this);
    }

    /**
     * Removal is needed only while this app is the default, and setting only while it is not.
     * currentDefault must be non-null here: a null makes equals throw, and the catch in onCreate
     * logs it and finishes.
     */
    private boolean isOperationRequired() {
        boolean operationRequired = isToClearMe && currentDefault.equals(getPackageName()) ||
                !isToClearMe && !currentDefault.equals(getPackageName());
        return operationRequired;
    }

    /**
     * In removal mode the target comes from, in this order: an earlier choice, the remembered
     * default, the only candidate package, or a user pick from a list. Becoming the default always
     * targets this package.
     */
    private void runSwitchingSmsLogic() {
        if (isToClearMe) {
            if (packageNameToSet == null) {
                if (storedDefault != null) {
                    packageNameToSet = storedDefault;
                } else {
                    // remove myself from defaults
                    final PackageInfo[] packageInfos = getPackagesForDefaultSMS();

                    // With exactly one candidate no question is asked; any other count shows the
                    // picker.
                    if (packageInfos.length == 1) {
                        packageNameToSet = packageInfos[0].packageName;
                    } else {
                        /*
                            Ask a user to select one of present packages;
                         */
                        Vector<String> names = new Vector<String>();
                        // Exactly one name is added per package, so list index which maps straight
                        // to packageInfos[which]. A label that can't be loaded, or isn't a String,
                        // falls back to the package name.
                        for (int i = 0; i < packageInfos.length; i++) {
                            try {
                                CharSequence cs = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(packageInfos[i].packageName, 0));
                                names.add((String) cs);
                            } catch (Exception e) {
                                names.add(packageInfos[i].packageName);/* set package name */
                            }
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, names);

                        new AlertDialog.Builder(this)
                                .setTitle(R.string.KitKatSMS_SELECT_DEFAULT_APP_TITLE)
                                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Setting the target before re-entering skips the
                                        // selection, since packageNameToSet is now non-null.
                                        packageNameToSet = packageInfos[which].packageName;
                                        runSwitchingSmsLogic();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        setResult(RESULT_SET_REJECTED);
                                        PrepareSmsActivity.this.finish();
                                    }
                                })
                                .create().show();
                        // Stops here; the switch continues from the list's click handler.
                        return;
                    }
                }
            }
        } else {
            packageNameToSet = getPackageName();
        }

        // This target is launched directly, and the activity then finishes without setting a
        // result, so the caller sees RESULT_CANCELED.
        if (TextUtils.equals(packageNameToSet, HANGOUT_COMPONENT_NAME.getPackageName())) {
            Intent intent = new Intent();
            intent.setComponent(HANGOUT_COMPONENT_NAME);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);

            clearNotificationRemoveFromDefaults(this);

            finish();
        } else {
            // System screen that asks the user to make packageNameToSet the default; its answer
            // arrives in onActivityResult under request code 1.
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageNameToSet);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * On the first call nothing is stored yet, so the current default is saved and returned. A
     * remembered value equal to this app is turned into null, so removal mode searches for other
     * candidates.
     */
    private String getLastDefaultSMSReceiver() {
        String lastDefault = getSharedPreferences(KIT_KAT_SMS_DATA_FILENAME, MODE_PRIVATE).getString(SPREES_LAST_DEFAULT, null);
        if (lastDefault == null) {
            // store current default
            lastDefault = Telephony.Sms.getDefaultSmsPackage(this);
            // commit writes synchronously, so the value is stored before it is returned.
            getSharedPreferences(KIT_KAT_SMS_DATA_FILENAME, MODE_PRIVATE).edit().putString(SPREES_LAST_DEFAULT, lastDefault).commit();
        }
        if (getPackageName().equals(lastDefault)) {
            lastDefault = null;/* to force to choose the stuff */
        }
        return lastDefault;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Once this app is no longer the default the removal notification is cancelled,
            // whatever the outcome.
            if (!TextUtils.equals(getPackageName(), Telephony.Sms.getDefaultSmsPackage(this))) {
                clearNotificationRemoveFromDefaults(this);
            }

            // Success is judged by reading the actual default, not by resultCode. The pre-switch
            // default is remembered: becoming the default while package X is the default stores X,
            // so a later removal restores X.
            if (TextUtils.equals(Telephony.Sms.getDefaultSmsPackage(this), packageNameToSet)) {
                // store in sp the latest value
                getSharedPreferences(KIT_KAT_SMS_DATA_FILENAME, MODE_PRIVATE).edit().putString(SPREES_LAST_DEFAULT, currentDefault).commit();

                String currentlyDefaultPackage = packageNameToSet;
                getIntent().putExtra(EXTRA_CURRENTLY_SET_TO_PACKAGE, currentlyDefaultPackage);
                setResult(RESULT_SET_ACCEPTED, new Intent()
                        .putExtra(EXTRA_WAS_SET_TO_PACKAGE, getIntent().getStringExtra(EXTRA_WAS_SET_TO_PACKAGE))
                        .putExtra(EXTRA_CURRENTLY_SET_TO_PACKAGE, currentlyDefaultPackage));
            } else {
                // The user declined, or the system picked another package.
                setResult(RESULT_SET_REJECTED);
            }
            finish();
        }
    }

    /**
     * Lists other installed packages that hold any of the SMS permissions and have receivers
     * guarded by BROADCAST_SMS or BROADCAST_WAP_PUSH. The count runs across all of a package's
     * receivers, and the package is added once it reaches 2, for example with one receiver of each
     * kind. The set keeps each package once, and the returned array has no fixed order.
     */
    private PackageInfo[] getPackagesForDefaultSMS() {
        final String[] permissions = {android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.READ_SMS, "android.permission.WRITE_SMS", android.Manifest.permission.RECEIVE_MMS, android.Manifest.permission.RECEIVE_WAP_PUSH};
        Set<PackageInfo> set = new HashSet<PackageInfo>();

        // GET_RECEIVERS is needed so that each PackageInfo carries its receivers array.
        List<PackageInfo> packages = getPackageManager().getPackagesHoldingPermissions(permissions, PackageManager.GET_RECEIVERS);
        for (PackageInfo packageInfo : packages) {
            if (packageInfo != null && !TextUtils.equals(getPackageName(), packageInfo.packageName)) {
                // A package without receivers can't qualify.
                if (packageInfo.receivers == null) {
                    continue;
                }
                int countOfReceivers = 0;
                for (ActivityInfo activityInfo : packageInfo.receivers) {
                    if (activityInfo != null) {
                        if (TextUtils.equals(activityInfo.permission, android.Manifest.permission.BROADCAST_SMS)) {
                            countOfReceivers++;
                        }
                        if (TextUtils.equals(activityInfo.permission, android.Manifest.permission.BROADCAST_WAP_PUSH)) {
                            countOfReceivers++;
                        }
                        if (countOfReceivers == 2) {
                            // add in a set
                            set.add(packageInfo);
                        }
                    }
                }
            }
        }
        return set.toArray(new PackageInfo[set.size()]);
    }

    public static void clearNotificationRemoveFromDefaults(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NID_REMOVE_FROM_DEFAULTS);
    }

    /**
     * Below API 19 there is no default SMS app to track. Otherwise it keeps the notification in
     * step with the current state: shown while this app is the default, cancelled when it is not.
     */
    public static void processNotificationRemoveFromDefaults(Context context) {
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.KITKAT) {
            // nothing;
            return;
        }

        if (!context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context))) {
            clearNotificationRemoveFromDefaults(context);
        } else {
            showNotificationRemoveFromDefaults(context);
        }
    }

    /**
     * The notification is ongoing and not auto-cancelled, so it stays until
     * clearNotificationRemoveFromDefaults runs. Tapping it starts this activity through the action
     * with the removal extra set, and FLAG_UPDATE_CURRENT refreshes the extras of an existing
     * PendingIntent.
     */
    public static void showNotificationRemoveFromDefaults(Context context) {
        Intent intent = new Intent(ACTION_SET_DEFAULT_SMS_RECEIVER);
        intent.putExtra(EXTRA_CLEAR_ME_FROM_DEFAULTS, true);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(NID_REMOVE_FROM_DEFAULTS, new Notification.Builder(context)
                .setSmallIcon(R.drawable.app_ico)
                .setContentTitle(context.getText(R.string.KitKatSMS_CLEAR_DEFAULT_NOTIFICATION_TITLE))
                .setContentText(context.getText(R.string.KitKatSMS_CLEAR_DEFAULT_NOTIFICATION_MESSAGE))
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }
}
