/*
 * Stand-in for the phone's media store (MediaStore, authority media), which Robolectric does not
 * have: images, audio and video rows on the external and internal volumes, each naming a real
 * file by its path (_data), and the image and video thumbnail tables. Deleting a row deletes its
 * file, and a thumbnail asked of an image or video row (ContentResolver.loadThumbnail, which
 * MediaStore.*.Thumbnails.getThumbnail uses) is the picture scaled down to the size asked for.
 */
package standin.device;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends StandInProvider {

    public static final String AUTHORITY = "media";

    private static final String[] VOLUMES = {"external", "internal"};
    private static final String MEDIA_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " mime_type TEXT, _size INTEGER, title TEXT,"
            + " date_added INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))";
    private static final String THUMBNAIL_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, kind INTEGER";

    public MediaProvider() {
        super("standin_media.db", schema());
        for (String volume : VOLUMES) {
            for (String type : new String[]{"images", "audio", "video"})
                path(volume + "/" + type + "/media", volume + "_" + type, null);
            path(volume + "/images/thumbnails", volume + "_images_thumbnails", null);
            path(volume + "/video/thumbnails", volume + "_video_thumbnails", null);
        }
    }

    private static String[] schema() {
        List<String> schema = new ArrayList<String>();
        for (String volume : VOLUMES) {
            schema.add("CREATE TABLE " + volume + "_images (" + MEDIA_COLUMNS + ", orientation INTEGER DEFAULT 0)");
            schema.add("CREATE TABLE " + volume + "_audio (" + MEDIA_COLUMNS + ")");
            schema.add("CREATE TABLE " + volume + "_video (" + MEDIA_COLUMNS + ")");
            schema.add("CREATE TABLE " + volume + "_images_thumbnails (" + THUMBNAIL_COLUMNS + ", image_id INTEGER)");
            schema.add("CREATE TABLE " + volume + "_video_thumbnails (" + THUMBNAIL_COLUMNS + ", video_id INTEGER)");
        }
        return schema.toArray(new String[0]);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<File> files = new ArrayList<File>();
        Cursor cursor = query(uri, new String[]{"_data"}, selection, selectionArgs, null);
        try {
            while (cursor.moveToNext())
                if (cursor.getString(0) != null)
                    files.add(new File(cursor.getString(0)));
        } finally {
            cursor.close();
        }
        int count = super.delete(uri, selection, selectionArgs);
        for (File file : files)
            file.delete();
        return count;
    }

    /** The row's picture (an image, or a video's first frame), scaled to fit EXTRA_SIZE if given. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        String path = null;
        Cursor cursor = query(uri, new String[]{"_data"}, null, null, null);
        try {
            if (cursor.moveToFirst())
                path = cursor.getString(0);
        } finally {
            cursor.close();
        }
        if (path == null)
            throw new FileNotFoundException("No file for " + uri);
        Bitmap picture = picture(path);
        if (picture == null)
            throw new FileNotFoundException("No picture in " + path);
        Point size = opts != null ? (Point) opts.getParcelable(ContentResolver.EXTRA_SIZE) : null;
        if (size != null) {
            float scale = Math.min(1f, Math.min(size.x / (float) picture.getWidth(), size.y / (float) picture.getHeight()));
            picture = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)),
                    Math.max(1, Math.round(picture.getHeight() * scale)), true);
        }
        File thumbnail = new File(getContext().getCacheDir(), "thumbnail-" + uri.getPathSegments().get(1)
                + "-" + uri.getLastPathSegment() + ".png");
        try {
            FileOutputStream out = new FileOutputStream(thumbnail);
            try {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new FileNotFoundException("Cannot write " + thumbnail + ": " + e);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private static Bitmap picture(String path) {
        Bitmap picture = BitmapFactory.decodeFile(path);
        if (picture != null)
            return picture;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
