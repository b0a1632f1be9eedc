package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.galravo.backup.AppData.SnapShot.DB_Helper;
import com.galravo.backup.AppData.SnapShot.SnapItem;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The home cloud screen shows the phone's backed-up photos, grouped by date, with the server's thumbnails. */
public class CloudBrowseTest extends HostedTest {

    @Test
    public void homeShowsTheBackedUpPhotosWithThumbnails() throws Exception {
        CloudBackup.backUp(host);
        CloudBackup.openCloud(host);

        assertEquals("2 Image files in the cloud", SignIn.text(host, "header_subtitle_textView"));
        List<View> tiles = CloudBackup.tiles(host);
        // each tile's placeholder is replaced by the server's thumbnail (the photo scaled into 96 x 96)
        assertTrue(host.waitFor(() -> {
            for (View tile : tiles)
                if (shown(tile).getWidth() + shown(tile).getHeight() != 96 + 72)
                    return false;
            return true;
        }, 20000));
        Set<String> names = new HashSet<>();
        for (View tile : tiles) {
            SnapItem item = CloudBackup.item(tile);
            names.add(item.getName());
            boolean landscape = item.getName().equals(CloudBackup.PHOTOS[0].getName());
            assertEquals(landscape ? 96 : 72, shown(tile).getWidth());
            assertEquals(landscape ? 72 : 96, shown(tile).getHeight());
            // and kept in snapshot.db
            assertNotNull(DB_Helper.getInstance(host.app).getThumbnail("1", item.getID(), item.getSize()));
        }
        assertEquals(Set.of("IMG_0001.jpg", "IMG_0002.jpg"), names);
        // one date group for both, titled with the month they were taken in
        String month = new java.text.SimpleDateFormat("MMMM yyyy").format(CloudBackup.item(tiles.get(0)).getLastModified());
        assertEquals(month, SignIn.text(host, "tv_items_title"));
    }

    private static Bitmap shown(View tile) {
        return ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.thumb_c_image)).getDrawable()).getBitmap();
    }
}
