package com.galravo.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.DispLogic.SyncActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Restore of backed-up images and audio, picked in the restore dialog, into an emptied media store. */
public class MediaRestoreTest extends HostedTest {

    @Test
    public void backedUpMediaComeBack() throws Exception {
        File[] files = {Media.image(host, "a.png", 40, 30, 1), Media.image(host, "b.png", 30, 20, 2), Media.audio(host, "song.wav")};
        byte[][] bytes = new byte[files.length][];
        for (int i = 0; i < files.length; i++)
            bytes[i] = Files.readAllBytes(files[i].toPath());
        Media.signIn(host, "0541234567");
        Media.backUp(host, new String[]{"a.png", "b.png"}, new String[]{"song.wav"});
        host.tap("dialog_leftButton");
        // the media store emptied: its rows deleted, and their files with them
        host.app.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
        host.app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        assertFalse(files[0].exists());

        Media.homeGrid(host);
        host.tap(Media.text(host, R.string.Restore));
        assertTrue(host.waitFor(() -> host.findText(Media.text(host, R.string.Restore_choose_types_title)) != null, 20000));
        Media.row(host, Media.text(host, ContentType.Image_File.strRId));
        Media.row(host, Media.text(host, ContentType.Audio_File.strRId));
        host.tap("dialog_leftButton");
        assertTrue(host.waitFor(() -> host.top() instanceof SyncActivity
                && host.findText(Media.text(host, R.string.Report_Restored_TITLE)) != null, 60000));

        for (int i = 0; i < files.length; i++)
            assertArrayEquals(files[i].getName(), bytes[i], Files.readAllBytes(files[i].toPath()));
        assertEquals(1, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files[0]));
        assertEquals(1, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files[1]));
        assertEquals(1, rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, files[2]));
    }

    private int rows(Uri table, File file) {
        try (Cursor c = host.app.getContentResolver().query(table, null, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null)) {
            return c.getCount();
        }
    }
}
