package com.galravo.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.galravo.backup.AppData.SnapShot.SnapItem;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A photo gone from the phone is saved back from the cloud: the same bytes, handed to the media scanner. */
public class CloudDownloadTest extends HostedTest {

    @Test
    public void savingAPhotoWritesTheBackedUpBytes() throws Exception {
        CloudBackup.backUp(host);
        // the photos are deleted on the phone after the backup
        assertEquals(2, host.app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null));
        assertFalse(CloudBackup.PHOTOS[0].exists() || CloudBackup.PHOTOS[1].exists());
        CloudBackup.openCloud(host);
        View tile = CloudBackup.tiles(host).get(0);
        SnapItem item = CloudBackup.item(tile);
        int photo = item.getName().equals(CloudBackup.PHOTOS[0].getName()) ? 0 : 1;

        CloudBackup.selectAndPick(host, tile, "menu_cloud_media_save");
        assertTrue(host.waitFor(() -> host.findText("Accept") != null, 10000));
        host.tap("Accept");

        assertTrue(host.waitFor(() -> host.findText("1 items were saved to the phone.") != null, 20000));
        List<Intent> scans = new ArrayList<>(shadowOf(host.app).getBroadcastIntents());
        scans.removeIf(sent -> !Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction()));
        assertEquals(1, scans.size());
        File saved = new File(scans.get(0).getData().getPath());
        assertEquals(item.getName(), saved.getName());
        assertArrayEquals(CloudBackup.PHOTO_BYTES[photo], Files.readAllBytes(saved.toPath()));
    }
}
