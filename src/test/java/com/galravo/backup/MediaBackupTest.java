package com.galravo.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.DispLogic.MediaFileSelectorActivity;

import standin.server.BackupServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** Media backup from the home screen: the files picked go up in chunks, whole, except one over the server's size limit. */
public class MediaBackupTest extends HostedTest {

    private static final String PHONE = "0541234567";

    @Test
    public void pickedImagesAndAudioArriveWhole() throws Exception {
        host.server.setMaxFileSize(300000);
        // b.png goes in more than one chunk (the server's smallest chunk is 64 KB); big.png is over the limit
        File a = Media.image(host, "a.png", 40, 30, 1), b = Media.image(host, "b.png", 200, 200, 2);
        File big = Media.image(host, "big.png", 400, 400, 3);
        File song = Media.audio(host, "song.wav");
        assertTrue(b.length() > 2 * 65536 && b.length() < 300000 && big.length() >= 300000);
        Media.signIn(host, PHONE);

        Media.backUp(host, new String[]{"a.png", "b.png", "big.png"}, new String[]{"song.wav"});

        assertStored(ContentType.Image_File, a, b);
        assertStored(ContentType.Audio_File, song);
        // what was sent shows as backed up, and so is not offered again; the file over the limit is not
        host.tap("dialog_leftButton");
        Media.homeGrid(host);
        Media.openMediaBackup(host);
        host.tap(Media.text(host, ContentType.Image_File.strRId));
        assertTrue(host.waitFor(() -> host.top() instanceof MediaFileSelectorActivity && host.findText("a.png") != null, 20000));
        String backedUp = Media.text(host, R.string.Synchronized);
        assertEquals(backedUp, status("a.png"));
        assertEquals(backedUp, status("b.png"));
        assertNotEquals(backedUp, status("big.png"));
    }

    private void assertStored(ContentType type, File... files) throws Exception {
        Map<String, byte[]> stored = new TreeMap<>();
        for (BackupServer.Stored item : host.server.items(PHONE, type.bitWise))
            stored.put(item.fileName, host.server.fileBytes(PHONE, item.id));
        assertEquals(files.length, stored.size());
        for (File file : files)
            assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()), stored.get(file.getName()));
    }

    /** The size or status a row of the file list shows. */
    private String status(String name) {
        View row = host.findText(name);
        while (!(row.getParent() instanceof AdapterView))
            row = (View) row.getParent();
        return ((TextView) row.findViewById(R.id.flr_size_TextView)).getText().toString();
    }
}
