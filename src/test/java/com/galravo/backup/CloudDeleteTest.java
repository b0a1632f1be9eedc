package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galravo.backup.AppData.SnapShot.SnapItem;

import org.junit.Test;

import standin.server.BackupServer;

import java.util.List;

/** Deleting a photo in the cloud, once confirmed, removes it on the server and from the grid. */
public class CloudDeleteTest extends HostedTest {

    @Test
    public void deletingAPhotoRemovesItOnTheServerAndFromTheGrid() throws Exception {
        CloudBackup.backUp(host);
        CloudBackup.openCloud(host);
        View tile = CloudBackup.tiles(host).get(0);
        SnapItem deleted = CloudBackup.item(tile);

        CloudBackup.selectAndPick(host, tile, "menu_cloud_media_delete");
        assertTrue(host.waitFor(() -> host.findText("Delete the selected items from the cloud?") != null, 10000));
        host.tap("Accept");

        assertTrue(host.waitFor(() -> host.server.items(CloudBackup.PHONE, 64).size() == 1, 10000));
        List<BackupServer.Stored> left = host.server.items(CloudBackup.PHONE, 64);
        assertTrue(!String.valueOf(left.get(0).id).equals(deleted.getID()));
        assertTrue(host.waitFor(() -> CloudBackup.tiles(host).size() == 1, 10000));
        assertEquals(left.get(0).fileName, CloudBackup.item(CloudBackup.tiles(host).get(0)).getName());
        assertEquals("1 Image files in the cloud", SignIn.text(host, "header_subtitle_textView"));
    }
}
