// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.queue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the MCE SDK's queue content provider, which TasksQueueImpl reads and writes: each
 * task queue is a table with the columns idcol, task and extra in one SQLite database. Its
 * authority is the app's package name followed by ".mce.queue".
 */
public class QueueProvider extends ContentProvider {
    public static final String REGISTRATION_QUEUE = "registration";
    public static final String LOCATION_EVENTS_QUEUE = "locationEvents";

    private static final List<String> QUEUES = Arrays.asList(REGISTRATION_QUEUE, LOCATION_EVENTS_QUEUE);

    private SQLiteOpenHelper database;

    public static Uri getUri(Context context, String queue) {
        return Uri.parse("content://" + context.getPackageName() + ".mce.queue/" + queue);
    }

    @Override
    public boolean onCreate() {
        database = new SQLiteOpenHelper(getContext(), "mce_queues.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String queue : QUEUES) {
                    db.execSQL("CREATE TABLE " + queue + " (idcol INTEGER PRIMARY KEY AUTOINCREMENT, task TEXT, extra TEXT)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String queue = uri.getLastPathSegment();
        if (!QUEUES.contains(queue)) {
            throw new IllegalArgumentException("Unknown queue: " + uri);
        }
        return queue;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null,
                (sortOrder != null) ? sortOrder : "idcol");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, database.getWritableDatabase().insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
