package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import com.galravo.backup.DispLogic.ChangeCoSActivity;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

/** A backup that needs more room than the plan has left stops with the upgrade offer, which opens the plans. */
public class UpgradeOfferTest extends HostedTest {

    private static final String PHONE = "0541234567";

    @Test
    public void aServerWithoutRoomOffersTheUpgrade() throws Exception {
        // six videos of 1000 MB (the most a file may have to be backed up): more than the 5 GB
        // plan a new number gets; sparse files, which take no disk
        for (int i = 1; i <= 6; i++) {
            File video = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip" + i + ".mp4");
            video.getParentFile().mkdirs();
            try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
                file.setLength(1000L << 20);
            }
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DATA, video.getAbsolutePath());
            v.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            v.put(MediaStore.MediaColumns.SIZE, video.length());
            host.app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        }

        Pim.toBackupSettings(host, PHONE);
        Pim.tick(host, "Video files");
        host.tap("p_settings_btn_backup");
        host.tap("Continue");   // the warning that a media backup takes long
        assertTrue(host.waitFor(() -> host.texts().contains("not enough space on the server"), 20000));
        host.tap("dialog_leftButton");

        assertTrue(host.waitForActivity(ChangeCoSActivity.class, 20000) != null);
        assertEquals(0, host.server.items(PHONE, 256).size());
    }
}
