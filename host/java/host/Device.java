/*
 * The host's part under Robolectric, which stands in for the phone: it registers the stand-in
 * content providers of standin.device (contacts, calendar, SMS, media), mounts external storage,
 * and does what the phone's user does for the app: grant the permissions it asks for, give it
 * all-files access, and answer its requests to make it, or stop it being, the default SMS app.
 * The start command and the tests call it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.provider.Telephony;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;

import standin.device.CalendarProvider;
import standin.device.ContactsProvider;
import standin.device.MediaProvider;
import standin.device.SmsProvider;

public final class Device {

    /** The phone's own messaging app, the default SMS app until the user picks another. */
    public static final String STOCK_SMS_APP = "com.android.messaging";

    private Device() {
    }

    /** A phone as it comes: its content providers, mounted external storage, the stock SMS app as default. */
    public static void setUp() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a 16 GB volume, half of it free (StatFs answers 0 for a volume it has no stats of)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4 << 20, 2 << 20, 2 << 20);
        setDefaultSmsApp(STOCK_SMS_APP);
    }

    /** What the app asks its user for, given beforehand: its permissions, all-files access, no battery optimisation. */
    public static void grantAll(Application app) {
        grantPermissions(app);
        setAllFilesAccess(app, true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** Grants every permission the app's manifest requests. */
    public static void grantPermissions(Application app) {
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives or takes all-files access (what Environment.isExternalStorageManager answers). */
    public static void setAllFilesAccess(Context context, boolean allowed) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Makes packageName the default SMS app, for Telephony.Sms.getDefaultSmsPackage and RoleManager alike. */
    public static void setDefaultSmsApp(String packageName) {
        String current = Telephony.Sms.getDefaultSmsPackage(RuntimeEnvironment.getApplication());
        if (current != null)
            ShadowRoleManager.removeRoleHolder(RoleManager.ROLE_SMS, current, Process.myUserHandle());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(packageName);
        if (packageName != null)
            ShadowRoleManager.addRoleHolder(RoleManager.ROLE_SMS, packageName, Process.myUserHandle());
    }

    /**
     * The user's answer to the change-default-SMS-app request the activity started
     * (PrepareSmsActivity's): on yes the package the request names becomes the default SMS app.
     * The activity then gets its result. False when no such request is pending.
     */
    public static boolean answerSmsRoleRequest(Activity activity, boolean yes) {
        ShadowActivity.IntentForResult request = nextRequest(activity, Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        if (request == null)
            return false;
        if (yes)
            setDefaultSmsApp(request.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        shadowOf(activity).receiveResult(request.intent, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return true;
    }

    /**
     * The user's answer on the all-files access screen the activity opened: on yes access is
     * given to the package the screen was opened for, which is the app only if the request named
     * it. The user then goes back, and the activity gets its result. False when no such request
     * is pending.
     */
    public static boolean answerAllFilesRequest(Activity activity, boolean yes) {
        ShadowActivity.IntentForResult request = nextRequest(activity, Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        if (request == null)
            return false;
        if (yes && request.intent.getData() != null
                && activity.getPackageName().equals(request.intent.getData().getSchemeSpecificPart()))
            setAllFilesAccess(activity, true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        return true;
    }

    /**
     * The user's answer to the activity's last runtime permission request: on yes every
     * permission asked for is granted. The activity then gets onRequestPermissionsResult. False
     * when the activity asked for none.
     */
    public static boolean answerPermissionRequest(Activity activity, boolean yes) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null)
            return false;
        if (yes)
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    private static ShadowActivity.IntentForResult nextRequest(Activity activity, String action) {
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        if (request == null || !action.equals(request.intent.getAction()))
            return null;
        return shadowOf(activity).getNextStartedActivityForResult();
    }
}
