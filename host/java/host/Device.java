/*
 * The host's part under Robolectric, which stands in for the phone: it registers the stand-in
 * content providers of standin.device (contacts, calendar, SMS, media), mounts external storage,
 * and holds what the phone's user gives the app: its permissions, all-files access, the
 * default-SMS role (host.Host answers the app's requests for them). The start command and the
 * tests call it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Telephony;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.List;

import standin.device.CalendarProvider;
import standin.device.ContactsProvider;
import standin.device.MediaProvider;
import standin.device.SmsProvider;

public final class Device {

    /** The phone's own messaging app, the default SMS app until the user picks another. */
    public static final String STOCK_SMS_APP = "com.android.messaging";

    /** Each package made the default SMS app since the phone came up, in order. */
    public static final List<String> SMS_APPS = new ArrayList<>();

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
        registerStorageStats(Environment.getExternalStorageDirectory());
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
        SMS_APPS.add(packageName);
    }

    /** StatFs of the storage (Robolectric's has no blocks unless told): the size and free space of the disk under it. */
    private static void registerStorageStats(File storage) {
        storage.mkdirs();
        ShadowStatFs.registerStats(storage, blocks(storage.getTotalSpace()), blocks(storage.getFreeSpace()),
                blocks(storage.getUsableSpace()));
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }
}
