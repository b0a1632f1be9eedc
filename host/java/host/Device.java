/*
 * The host's part under Robolectric, which stands in for the phone: it registers the stand-in
 * content providers of standin.device (contacts, calendar, SMS, media), mounts external storage,
 * and holds what the phone's user gives the app: its permissions, all-files access, the
 * default-SMS role (host.Host answers the app's requests for them); and what the phone's own apps
 * put in its stores (a contact, an event, a text received, a photo). The start command and the
 * tests call it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;
import android.provider.Telephony;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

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

    /** A phone as it comes: its content providers and own calendar, mounted external storage, the stock SMS app as default. */
    public static void setUp() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        registerStorageStats(Environment.getExternalStorageDirectory());
        calendar(RuntimeEnvironment.getApplication().getContentResolver());
        SMS_APPS.clear();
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

    // ---------------------------------------------------------------- what the phone's own apps put in its stores

    /** A contact as the phone's contacts app saves it: a given and a family name and a mobile number; its raw contact id. */
    public static long contact(ContentResolver r, String given, String family, String number) {
        long raw = ContentUris.parseId(r.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        name.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(CommonDataKinds.StructuredName.GIVEN_NAME, given);
        name.put(CommonDataKinds.StructuredName.FAMILY_NAME, family);
        r.insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        phone.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(CommonDataKinds.Phone.NUMBER, number);
        phone.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE);
        r.insert(ContactsContract.Data.CONTENT_URI, phone);
        return raw;
    }

    /** An hour-long event in the phone's own calendar, that many minutes from now; its id. */
    public static long event(ContentResolver r, String title, int minutes) {
        long calendar = calendar(r);
        long start = (System.currentTimeMillis() / 60000 + minutes) * 60000;
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendar);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DTSTART, start);
        v.put(CalendarContract.Events.DTEND, start + 3600000);
        v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        return ContentUris.parseId(r.insert(CalendarContract.Events.CONTENT_URI, v));
    }

    /** The phone's own calendar, which it comes with (no account); its id. */
    public static long calendar(ContentResolver r) {
        try (Cursor c = r.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID}, null, null,
                CalendarContract.Calendars._ID)) {
            if (c.moveToFirst())
                return c.getLong(0);
        }
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.NAME, "Phone");
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Phone");
        v.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        return ContentUris.parseId(r.insert(CalendarContract.Calendars.CONTENT_URI, v));
    }

    /** A text from that number in the inbox, as the phone's messaging app files one it received; its id. */
    public static long sms(ContentResolver r, String from, String text) {
        ContentValues v = new ContentValues();
        v.put(Telephony.Sms.ADDRESS, from);
        v.put(Telephony.Sms.BODY, text);
        v.put(Telephony.Sms.DATE, System.currentTimeMillis());
        return ContentUris.parseId(r.insert(Telephony.Sms.Inbox.CONTENT_URI, v));
    }

    /** A picture the camera took: a PNG in DCIM/Camera, its colours from its name, with its media store row. */
    public static File photo(ContentResolver r, String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xff000000 | name.hashCode());
        Paint paint = new Paint();
        paint.setColor(0xff000000 | ~name.hashCode());
        canvas.drawCircle(80, 60, 40, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        media(r, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/png");
        return file;
    }

    /** The media store row of a file in external storage, as the media scanner makes it; its uri. */
    public static Uri media(ContentResolver r, Uri table, File file, String mimeType) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        v.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        v.put(MediaStore.MediaColumns.TITLE, file.getName());
        return r.insert(table, v);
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
