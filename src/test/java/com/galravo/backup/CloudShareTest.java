package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.galravo.backup.AppData.SnapShot.SnapItem;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Sharing a photo offers the server's share link to the apps that send text. */
public class CloudShareTest extends HostedTest {

    @Test
    public void sharingAPhotoOffersTheServersLink() throws Exception {
        CloudBackup.backUp(host);
        CloudBackup.openCloud(host);
        View tile = CloudBackup.tiles(host).get(0);
        SnapItem item = CloudBackup.item(tile);

        CloudBackup.selectAndPick(host, tile, "menu_cloud_media_share");

        assertTrue(host.waitFor(() -> !host.outside.isEmpty(), 10000));
        Intent chooser = host.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.lastIndexOf('\n') + 1);
        assertTrue(text, link.startsWith("http://localhost:8480/mobile/share/"));
        // whoever gets the link sees the shared photo, with no sign-in
        HttpURLConnection page = (HttpURLConnection) new URL(link).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains(item.getName()));
        }
    }
}
