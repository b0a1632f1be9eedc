package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.galravo.backup.AppData.SnapShot.SnapItem;
import com.galravo.backup.DispLogic.MediaPlayerActivity;

import org.junit.Test;

/** Tapping a photo in the cloud opens the app's player on the server's link to it, which shows the photo. */
public class CloudViewTest extends HostedTest {

    @Test
    public void tappingAPhotoShowsItInThePlayer() throws Exception {
        CloudBackup.backUp(host);
        CloudBackup.openCloud(host);
        View tile = CloudBackup.tiles(host).get(0);
        SnapItem item = CloudBackup.item(tile);

        host.tap(tile);

        MediaPlayerActivity player = host.waitForActivity(MediaPlayerActivity.class, 10000);
        assertEquals(MediaPlayerActivity.BACKUP_MEDIA_PLAYER_ACTION_VIEW, player.getIntent().getAction());
        assertEquals("image/jpeg", player.getIntent().getType());
        String link = player.getIntent().getDataString();
        assertTrue(link, link.startsWith("http://localhost:8480/mobile/file/") && link.endsWith("/" + item.getName()));
        // the player fetched the link and shows the photo itself, at its own size
        ImageView shown = (ImageView) player.findViewById(R.id.imgDisplay);
        assertTrue(host.waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() > 96, 10000));
        Bitmap photo = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        boolean landscape = item.getName().equals(CloudBackup.PHOTOS[0].getName());
        assertEquals(landscape ? 200 : 120, photo.getWidth());
        assertEquals(landscape ? 150 : 160, photo.getHeight());
    }
}
