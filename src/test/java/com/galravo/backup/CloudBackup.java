package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.galravo.backup.AppData.SnapShot.SnapItem;
import com.galravo.backup.DispLogic.Boarding.BoardingActivity;
import com.galravo.backup.DispLogic.HomePage.HomeCloudActivityWrapper;
import com.galravo.backup.DispLogic.PSettingsActivity;

import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: two photos and a text message on the phone, backed up to the server by the app's
 * own backup (boarding, the backup settings with SMS ticked, Backup), and the cloud screens.
 */
public final class CloudBackup {

    public static final String PHONE = "0541234567";
    public static final String SMS_FROM = "+15551234567", SMS_TEXT = "See you at the station";

    /** The photos put on the phone: a landscape one and a portrait one. */
    public static final File[] PHOTOS = new File[2];
    public static final byte[][] PHOTO_BYTES = new byte[2][];

    private CloudBackup() {
    }

    /** Photos and an SMS on the phone, a new number signed in, and the app's backup of them run. */
    public static void backUp(Host host) throws IOException {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        assertTrue(camera.isDirectory() || camera.mkdirs());
        int[][] sizes = {{200, 150, Color.RED}, {120, 160, Color.BLUE}};
        for (int i = 0; i < 2; i++) {
            PHOTOS[i] = new File(camera, "IMG_000" + (i + 1) + ".jpg");
            Bitmap picture = Bitmap.createBitmap(sizes[i][0], sizes[i][1], Bitmap.Config.ARGB_8888);
            new Canvas(picture).drawColor(sizes[i][2]);
            try (FileOutputStream out = new FileOutputStream(PHOTOS[i])) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            PHOTO_BYTES[i] = Files.readAllBytes(PHOTOS[i].toPath());
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, PHOTOS[i].getAbsolutePath());
            row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            row.put(MediaStore.MediaColumns.SIZE, PHOTO_BYTES[i].length);
            row.put(MediaStore.MediaColumns.TITLE, PHOTOS[i].getName());
            assertNotNull(host.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
        }
        ContentValues sms = new ContentValues();
        sms.put("address", SMS_FROM);
        sms.put("body", SMS_TEXT);
        sms.put("date", System.currentTimeMillis());
        sms.put("read", 1);
        assertNotNull(host.app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms));

        SignIn.byPhone(host, PHONE);
        // boarding: every kind of data accepted, then the backup settings
        while (!(host.top() instanceof PSettingsActivity)) {
            assertTrue(host.waitFor(() -> host.top() instanceof PSettingsActivity
                    || host.top() instanceof BoardingActivity && host.find("on_boarding_item_page_button") != null, 20000));
            if (host.top() instanceof BoardingActivity)
                host.tap("on_boarding_item_page_button");
        }
        host.tap((View) host.findText("SMS").getParent());
        host.tap("p_settings_btn_backup");
        assertTrue(host.waitFor(() -> host.findText("Continue") != null, 10000));
        host.tap("Continue");
        assertTrue(host.waitFor(() -> host.findText("Backup report") != null, 60000));
        assertEquals(2, host.server.items(PHONE, 64).size());
        assertEquals(1, host.server.items(PHONE, 8).size());
        host.tap("dialog_leftButton");
    }

    /** The app opened again from its launcher: the home cloud screen, on the phone's images. */
    public static HomeCloudActivityWrapper openCloud(Host host) {
        for (Activity activity : host.activities())
            activity.finish();
        assertTrue(host.waitFor(() -> host.top() == null, 10000));
        host.launch();
        assertTrue(host.waitFor(() -> host.top() instanceof HomeCloudActivityWrapper && tiles(host).size() > 0, 30000));
        return (HomeCloudActivityWrapper) host.top();
    }

    /** The grid's item cells in the top activity (each tagged with its item). */
    public static List<View> tiles(Host host) {
        List<View> found = new ArrayList<>();
        if (host.top() != null)
            collect(host.top().getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<View> found) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view.getTag() instanceof SnapItem && view instanceof ViewGroup)
            found.add(view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), found);
    }

    public static SnapItem item(View tile) {
        return (SnapItem) tile.getTag();
    }

    /** Long-presses the tile (selection mode, the tile selected) and picks the menu item. */
    public static void selectAndPick(Host host, View tile, String menuItem) {
        tile.performLongClick();
        host.run(200);
        host.tap(menuItem);
    }

    /** The first view of that class under the view, or null. */
    public static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
