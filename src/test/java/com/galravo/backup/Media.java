package com.galravo.backup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.DispLogic.Boarding.BoardingActivity;
import com.galravo.backup.DispLogic.HomeActivity;
import com.galravo.backup.DispLogic.HomePage.HomeCloudActivityWrapper;
import com.galravo.backup.DispLogic.MediaFileSelectorActivity;
import com.galravo.backup.DispLogic.PSettingsActivity;
import com.galravo.backup.DispLogic.SyncActivity;

import host.Device;
import host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/** Test helper: media files on the phone, and a person going through the media screens. */
public final class Media {

    private Media() {
    }

    /** A PNG of that size in the camera folder the app scans, with its media store row; pixels from the seed. */
    public static File image(Host host, String name, int width, int height, int seed) throws IOException {
        int[] pixels = new int[width * height];
        Random random = new Random(seed);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return row(host, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/png");
    }

    /** A few KB of WAV audio in the audio folder the app scans, with its media store row. */
    public static File audio(Host host, String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "AudioBackup/" + name);
        file.getParentFile().mkdirs();
        byte[] samples = new byte[3000];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (byte) (128 + 100 * Math.sin(i / 4.0));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(samples);
        }
        return row(host, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, "audio/wav");
    }

    private static File row(Host host, Uri table, File file, String mimeType) {
        assertNotNull(Device.media(host.app.getContentResolver(), table, file, mimeType));
        return file;
    }

    /** A new number signed in, each type of boarding accepted and the backup settings it leads to left; the home cloud screen is on top. */
    public static void signIn(Host host, String phone) {
        SignIn.byPhone(host, phone);
        while (host.top() instanceof BoardingActivity) {
            host.run(1500);
            if (host.find("on_boarding_item_page_button") != null)
                host.tap("on_boarding_item_page_button");
        }
        assertTrue(host.waitForActivity(PSettingsActivity.class, 20000) != null);
        host.back();
        assertTrue(host.waitFor(() -> host.top() instanceof HomeCloudActivityWrapper
                && host.findText(text(host, R.string.Backup_Media)) != null, 20000));
    }

    /** From the home screen's "Back up media": the files picked in the list of each type, then Backup; waits for the report. */
    public static void backUp(Host host, String[] images, String[] audio) {
        openMediaBackup(host);
        host.tap(text(host, ContentType.Image_File.strRId));
        pick(host, images);
        host.back();
        host.tap(text(host, ContentType.Audio_File.strRId));
        host.tap("dialog_leftButton");   // the note that only the music folder is backed up
        pick(host, audio);
        host.tap("menu_mbkpf_backup");
        assertTrue(host.waitFor(() -> host.top() instanceof SyncActivity
                && host.findText(text(host, R.string.Report_Media_files_upload_TITLE)) != null, 60000));
    }

    /** Taps "Back up media" and waits for the media found to be counted (no video in these tests). */
    public static void openMediaBackup(Host host) {
        host.tap(text(host, R.string.Backup_Media));
        assertTrue(host.waitFor(() -> host.findText(text(host, R.string.MediaBackup_no_video_files)) != null, 20000));
    }

    private static void pick(Host host, String[] names) {
        assertTrue(host.waitFor(() -> host.top() instanceof MediaFileSelectorActivity && host.findText(names[0]) != null, 20000));
        for (String name : names)
            row(host, name);
    }

    /** Taps the list row that shows the text, as a finger on it would. */
    public static void row(Host host, String text) {
        View view = host.findText(text);
        assertNotNull(text + " is not shown", view);
        while (!(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        host.tap(view);
    }

    /** The home grid (HomeActivity), through the cloud screen's Home button. */
    public static void homeGrid(Host host) {
        assertTrue(host.waitFor(() -> host.findText("Home") != null, 20000));
        host.tap("Home");
        assertTrue(host.waitFor(() -> host.top() instanceof HomeActivity && host.findText(text(host, R.string.Restore)) != null, 20000));
    }

    public static String text(Host host, int id) {
        return host.app.getString(id);
    }
}
