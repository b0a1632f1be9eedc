/*
 * Stand-in: the common part of the plain content providers that stand in for the phone's
 * contacts, calendar, SMS and media stores, which Robolectric does not have. Rows live in a
 * SQLite database of the provider's own. Each URI path maps to a table (read through a view where
 * the store joins tables), an id as last path segment picks one row, and a path may pin column
 * values, as an SMS box pins the message type.
 */
package standin.device;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class StandInProvider extends ContentProvider {

    /** What one URI path reads and writes. */
    private static final class Path {
        final String table, view;
        final ContentValues pinned;

        Path(String table, String view, ContentValues pinned) {
            this.table = table;
            this.view = view;
            this.pinned = pinned;
        }
    }

    /** A URI resolved to its path, plus the WHERE clause and arguments that its id and pins add. */
    private static final class Target {
        Path path;
        boolean isItem;
        final List<String> where = new ArrayList<String>();
        final List<String> args = new ArrayList<String>();

        String selection(String selection) {
            List<String> all = new ArrayList<String>(where);
            if (!TextUtils.isEmpty(selection))
                all.add("(" + selection + ")");
            return all.isEmpty() ? null : TextUtils.join(" AND ", all);
        }

        String[] args(String[] selectionArgs) {
            List<String> all = new ArrayList<String>(args);
            if (selectionArgs != null)
                all.addAll(Arrays.asList(selectionArgs));
            return all.toArray(new String[0]);
        }
    }

    private final Map<String, Path> paths = new HashMap<String, Path>();
    private final String databaseName;
    private final String[] schema;
    private SQLiteOpenHelper helper;

    protected StandInProvider(String databaseName, String... schema) {
        this.databaseName = databaseName;
        this.schema = schema;
    }

    /**
     * Maps a URI path ("" for the authority alone) to a table, read through view (or the table
     * when null). pinned holds column, value pairs that restrict the path and go into its inserts.
     */
    protected void path(String path, String table, String view, Object... pinned) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pinned.length; i += 2)
            values.put((String) pinned[i], String.valueOf(pinned[i + 1]));
        paths.put(path, new Path(table, view != null ? view : table, values));
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), databaseName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : schema)
                    db.execSQL(statement);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    protected SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    private Target target(Uri uri) {
        Target target = new Target();
        List<String> segments = uri.getPathSegments();
        String last = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        target.isItem = last.matches("\\d+");
        if (target.isItem) {
            segments = segments.subList(0, segments.size() - 1);
            target.where.add("_id = ?");
            target.args.add(last);
        }
        target.path = paths.get(TextUtils.join("/", segments));
        if (target.path == null)
            throw new IllegalArgumentException("Unknown URI " + uri);
        for (String column : target.path.pinned.keySet()) {
            target.where.add(column + " = ?");
            target.args.add(target.path.pinned.getAsString(column));
        }
        return target;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target target = target(uri);
        Cursor cursor = db().query(target.path.view, projection, target.selection(selection),
                target.args(selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target target = target(uri);
        if (target.isItem)
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        ContentValues row = values != null ? new ContentValues(values) : new ContentValues();
        row.putAll(target.path.pinned);
        long id = db().insertOrThrow(target.path.table, "_id", row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = target(uri);
        int count = db().update(target.path.table, values, target.selection(selection), target.args(selectionArgs));
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = target(uri);
        int count = db().delete(target.path.table, target.selection(selection), target.args(selectionArgs));
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** A batch is applied whole or not at all; back references resolve as in ContentProvider. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
