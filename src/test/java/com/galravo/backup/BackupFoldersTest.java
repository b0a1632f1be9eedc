package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.galravo.backup.DispLogic.ExtendedSettingsActivity;
import com.galravo.backup.DispLogic.PickAFolder;

import host.Host;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/** Backup folders: a folder picked beyond the camera's is kept, and the next backup takes the photos in it. */
public class BackupFoldersTest extends HostedTest {

    private static final String PHONE = "0541234567";

    @Before
    @Override
    public void boot() throws Exception {
        host = Host.boot();
        File trip = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip");
        assertTrue(trip.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(trip, "beach.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void openBackupFolders() {
        host.tap("Settings");
        assertNotNull(host.waitForActivity(ExtendedSettingsActivity.class, 10000));
        host.tap("Backup folders");
        assertNotNull(host.waitForActivity(PickAFolder.class, 10000));
    }

    private CheckBox folder(String name) {
        return ((ViewGroup) Home.text(host, "flr_name_TextView", name).getParent()).findViewById(Home.id(host, "flr_CeckBox"));
    }

    @Test
    public void pickedFolderIsBackedUp() {
        Home.signedIn(host, PHONE);
        host.tap("Home");
        openBackupFolders();
        host.tap(folder("Pictures"));
        host.tap("pick_a_folder_btn_save");
        host.back();
        openBackupFolders();
        assertTrue(folder("Pictures").isChecked());
        host.back();
        host.back();

        Home.backUpImages(host);
        host.tap("Continue"); // media takes long: best on a charger
        assertTrue(host.waitFor(() -> !host.server.items(PHONE, 64).isEmpty(), 60000));
        assertEquals("beach.jpg", host.server.items(PHONE, 64).get(0).fileName);
    }
}
