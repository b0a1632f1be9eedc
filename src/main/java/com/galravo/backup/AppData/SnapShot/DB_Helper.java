/*
 * Caches snapshot listings and thumbnails for backups in a SQLite database and two private app
 * directories. Each page of snapshot content is written to a ".snap" file in the snapshots
 * directory, and a snapshotsContent row maps snapshot id, hashed parent and page to that file
 * name. A thumbnail is stored either as a blob in its row or as a ".thm" file that the row names.
 * The snapshots table records each known snapshot id with its modification and creation dates.
 * updateSnapshotList reconciles that table with a fresh list and drops stale ids along with their
 * content rows and files. Every thumbnail read or write first runs a throttled expiry sweep, and
 * callers share one instance obtained through getInstance.
 */
package com.galravo.backup.AppData.SnapShot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.utils.Utils;
import com.galravo.backup.utils.Utils2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

/**
 * SQLiteOpenHelper runs onCreate, onUpgrade and onOpen the first time getReadableDatabase or
 * getWritableDatabase opens the file, not at construction.
 */
public class DB_Helper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "snapshot.db";
	/**
	 * Any change to this value makes onUpgrade drop every table and both cache directories, so all
	 * cached data is lost on that upgrade.
	 */
	private static final int DB_VERSION = 4;
	/**
	 * Created once by getInstance and kept for the life of the process, together with the context
	 * passed on that first call.
	 */
	private static DB_Helper mHelper = null;
	private final Context mContext;

	private static final String TABLE_THUMBNAILS = "thumbnails";
	private static final String TABLE_SNAPSHOTS = "snapshots";
	private static final String TABLE_SNAPSHOT_CONTENT = "snapshotsContent";


	private static final String COL_SNAPSHOTS_ID = "ID";
	private static final String COL_SNAPSHOTS_MODIFICATION_DATE = "modificationDate";
	private static final String COL_SNAPSHOTS_CREATION_DATE = "creationDate";

	/**
	 * The thumbnails columns: COL_DATA holds either image bytes or a file name, depending on the
	 * ordinal stored in COL_DATA_TYPE.
	 */
	private static final String COL_ID = "_id";
	private static final String COL_SNAPSHOT_ID = "snapshotID";
	private static final String COL_ITEM_ID = "itemID";
	private static final String COL_SOURCE_FILE_SIZE = "sourceFileSize";
	private static final String COL_DATA = "data";
	private static final String COL_DATA_TYPE = "dataType";
	private static final String COL_RECORD_LAST_TIME_TOUCHED = "recordLastTouchTime";

	private static final String COL_SNAP_CONTENT_FR_SNAPSHOT_ID = "snapshotId";
	private static final String COL_SNAP_CONTENT_PARENT = "parent";
	private static final String COL_SNAP_CONTENT_PAGE = "page";
	private static final String COL_SNAP_CONTENT_DATA = "data";

	

	private File mThumbsDir = null;
	private File mSnapshotsDir = null;
	/**
	 * Rows store these constants by ordinal (BLOB=0, FILE_NAME=1), so reordering or inserting
	 * constants would change how existing rows are read.
	 */
	private enum DataType
	{
		BLOB,
		FILE_NAME;
	}

	/**
	 * Seven days in milliseconds (604,800,000); thumbnails not touched for longer are removed by
	 * clearThumbnailCache.
	 */
	private static final long MAX_TIME_TO_HOLD_THUMBNAIL = 7 * 24 * 60 * 60 * 1000L;
	/**
	 * Four hours in milliseconds (14,400,000); the minimum gap between two thumbnail sweeps.
	 */
	private static final long MIN_TIME_TO_RUN_CLEAR_THUMBNAIL_CACHE = 4 * 60 * 60 * 1000L;
	/**
	 * Zero makes the first sweep after process start always run; volatile so every thread sees the
	 * last sweep time.
	 */
	private volatile long mLastTimeClearedThumbnailCache = 0;

	private static final String THUMBS_DIR_NAME = "thumbs";
	private static final String SNAPSHOTS_DIR_NAME = "snapshots";

	private DB_Helper(final Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
		prepareCacheDirs();
	}

	/**
	 * Context.getDir creates the directory when it is missing, so this is called again after a
	 * directory has been wiped.
	 */
	private void prepareCacheDirs()
	{
		mThumbsDir = mContext.getDir(THUMBS_DIR_NAME, Context.MODE_PRIVATE);
		mSnapshotsDir = mContext.getDir(SNAPSHOTS_DIR_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so concurrent first callers still get one instance; the context passed on later
	 * calls is ignored.
	 */
	public static synchronized DB_Helper getInstance(final Context context)
	{
		if(null == mHelper) mHelper = new DB_Helper(context);
		return mHelper;
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		if (!db.isReadOnly())
		{
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Thumbnails are keyed by (snapshotID, itemID), which is what lets the REPLACE INTO
		// statements overwrite an existing entry for the same pair.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_THUMBNAILS + " ("
				+ COL_SNAPSHOT_ID + " TEXT," 
				+ COL_ITEM_ID + " TEXT," 
				+ COL_SOURCE_FILE_SIZE + " INTEGER," 
				+ COL_DATA + " BLOB," 
				+ COL_DATA_TYPE + " INTEGER," 
				+ COL_RECORD_LAST_TIME_TOUCHED + " INTEGER, " 
				+ "PRIMARY KEY (" + COL_SNAPSHOT_ID + "," + COL_ITEM_ID + ")" + ")");

		// The UNIQUE constraint on ID lets it serve as the parent key of the snapshotsContent
		// foreign key.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SNAPSHOTS + " ("
				+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COL_SNAPSHOTS_ID + " TEXT NOT NULL,"
				+ COL_SNAPSHOTS_MODIFICATION_DATE + " INTEGER DEFAULT 0,"
				+ COL_SNAPSHOTS_CREATION_DATE + " INTEGER DEFAULT 0," 
				+ "UNIQUE(" + COL_SNAPSHOTS_ID + ")" + ")");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SNAPSHOT_CONTENT + " ("
				+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COL_SNAP_CONTENT_FR_SNAPSHOT_ID + " TEXT NOT NULL,"
				+ COL_SNAP_CONTENT_PARENT + " TEXT NOT NULL,"
				+ COL_SNAP_CONTENT_PAGE + " INTEGER DEFAULT 1,"
				+ COL_SNAP_CONTENT_DATA + " TEXT NOT NULL," 
				+ mapFRKey(COL_SNAP_CONTENT_FR_SNAPSHOT_ID, TABLE_SNAPSHOTS, COL_SNAPSHOTS_ID) + "ON DELETE CASCADE" + ")");
	}

	/**
	 * For example, mapFRKey("snapshotId", "snapshots", "ID") returns "FOREIGN KEY(snapshotId)
	 * REFERENCES snapshots(ID)".
	 */
	private static String mapFRKey(String columnName, String refTable, String refColumn)
	{
		return String.format("FOREIGN KEY(%s) REFERENCES %s(%s)", columnName, refTable, refColumn);
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// After the tables are dropped, both directories are removed and the schema is rebuilt;
		// prepareCacheDirs then makes sure the directory fields point at existing directories
		// again.
		if(oldVersion != newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_THUMBNAILS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SNAPSHOTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SNAPSHOT_CONTENT);			
			Utils2.deleteDirectory(mThumbsDir);
			Utils2.deleteDirectory(mSnapshotsDir);
			onCreate(db);
			prepareCacheDirs();
		}
	}

	/**
	 * The parent becomes the decimal string of the value Utils.calcCRC32 returns, with null
	 * treated as an empty string; queries and file names both use this string and never the raw
	 * parent.
	 */
	private String getSafeParent(String unsafeParent)
	{
		return String.valueOf(Utils.calcCRC32((null == unsafeParent) ? "" : unsafeParent));
	}

	/**
	 * Looks up the row for (snapshotID, hashed parent, page) and reads the whole file it names. It
	 * returns the bytes, or null when there is no row, the file is missing or empty, or reading
	 * fails. Query errors are swallowed and treated as no row.
	 */
	public byte[] getSnapshotItemsContent(String snapshotID, String parent, int page)
	{
		SQLiteDatabase db = getReadableDatabase();
		long id = -1;
		String pathName = null;
		parent = getSafeParent(parent);
		Cursor c = null;
		try
		{
			c = db.query(
					TABLE_SNAPSHOT_CONTENT, 
					null,
					COL_SNAP_CONTENT_FR_SNAPSHOT_ID + " = ? AND " + COL_SNAP_CONTENT_PARENT + " = ? AND " + COL_SNAP_CONTENT_PAGE + " = " + page,
					new String[] {snapshotID, parent}, 
					null, 
					null, 
					null);

			if(c.moveToFirst())
			{
				id = c.getLong(c.getColumnIndex(COL_ID));
				pathName = c.getString(c.getColumnIndex(COL_SNAP_CONTENT_DATA));
			}			
		}catch(Exception e){}
		finally
		{
			if(c != null) c.close();
		}
		boolean bPathNameIsEmpty = TextUtils.isEmpty(pathName);
		File file = bPathNameIsEmpty ? null : new File(mSnapshotsDir, pathName);
		// File.length() is 0 for a missing file, so a row whose file was lost takes the cleanup
		// branch below instead of being read.
		if(id != -1 && !bPathNameIsEmpty && file.length() >= 1)
		{
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			try
			{
				fis = new FileInputStream(file);
				bis = new BufferedInputStream(fis);
				int read = 0;
				int totalRead = 0;
				final int totalToRead = (int) file.length();
				byte buffer[] = new byte[totalToRead];
				while((read = bis.read(buffer, totalRead, totalToRead - totalRead)) > 0) totalRead += read;
				return buffer;
			}
			catch(Exception e)
			{
				BackupLog.log(Level.WARNING, DB_Helper.class, "getSnapshotItemsContent", "reading cache file failed", e);
				return null;
			}
			finally
			{
				if(null != fis) try{fis.close();}catch(Exception e){}
				if(null != bis) try{bis.close();}catch(Exception e){}
			}
		}
		else if(id >= 0)
		{
			db = getWritableDatabase();
			db.delete(TABLE_SNAPSHOT_CONTENT, COL_ID + "=" + id, null);
		}
		// Only reached when nothing was returned; it removes a leftover zero-length file.
		if(file != null) file.delete();
		return null;
	}

	/**
	 * Deletes the row for (snapshotID, hashed parent, page) and the file with the matching name.
	 * It returns the number of rows deleted, which is 0 when the delete throws.
	 */
	public int removeSnapshotItemsContent(String snapshotID, String parent, int page) throws Exception
	{
		SQLiteDatabase db = getWritableDatabase();

		int deleteResult = 0;
		parent = getSafeParent(parent);
		try
		{
			deleteResult = db.delete(
					TABLE_SNAPSHOT_CONTENT, 
					COL_SNAP_CONTENT_FR_SNAPSHOT_ID + " = ? AND " + COL_SNAP_CONTENT_PARENT + " = ? AND " + COL_SNAP_CONTENT_PAGE + " = " + page,
					new String[] {snapshotID, parent}); 
		}catch(Exception e){}
		new File(mSnapshotsDir, composeSnapshotFileName(snapshotID, parent, page)).delete();
		return deleteResult;
	}

	/**
	 * Stores a page: it finds any existing row, deletes the old file, updates or inserts the row,
	 * then writes the new file, all inside one transaction.
	 */
	public void updateSnapshotItemsContent(String snapshotID, String parent, int page, byte[] data) throws Exception
	{
		SQLiteDatabase db = getWritableDatabase();
		parent = getSafeParent(parent);
		long id = -1;
		Cursor c = null;
		try
		{
			c = db.query(
					TABLE_SNAPSHOT_CONTENT, 
					null,
					COL_SNAP_CONTENT_FR_SNAPSHOT_ID + " = ? AND " + COL_SNAP_CONTENT_PARENT + " = ? AND " + COL_SNAP_CONTENT_PAGE + " = " + page,
					new String[] {snapshotID, parent}, 
					null, 
					null, 
					null);

			if(c.moveToFirst())
			{
				id = c.getLong(c.getColumnIndex(COL_ID));
			}			
		}catch(Exception e){}
		finally
		{
			if(c != null) c.close();
		}
		// For snapshot "abc", hashed parent "12345" and page 2 this is "abc_12345_2.snap".
		File file = new File(mSnapshotsDir, composeSnapshotFileName(snapshotID, parent, page));
		file.delete();
		ContentValues cv = new ContentValues();
		cv.put(COL_SNAP_CONTENT_FR_SNAPSHOT_ID, snapshotID);
		cv.put(COL_SNAP_CONTENT_PARENT, parent);
		cv.put(COL_SNAP_CONTENT_PAGE, page);
		cv.put(COL_SNAP_CONTENT_DATA, composeSnapshotFileName(snapshotID, parent, page));
		db.beginTransaction();
		try
		{
			// update the existing record, or insert a new one when there is none
			if(id > -1 ? db.update(TABLE_SNAPSHOT_CONTENT, cv, COL_ID + " = " + id, null) < 1 : true)
			{
				// insert returns -1 on failure, for example when snapshotID has no row in
				// snapshots while foreign keys are on; the exception then skips
				// setTransactionSuccessful and the row change is rolled back.
				if(db.insert(TABLE_SNAPSHOT_CONTENT, null, cv) < 1) throw new Exception("Unable to insert new SNAPSHOT_CONTENT record");
			}

			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			try
			{
				fos = new FileOutputStream(file.getAbsolutePath());
				bos = new BufferedOutputStream(fos);
				bos.write(data, 0, data.length);
				bos.flush();
			}
			catch(Exception e)
			{
				// A write error is only logged, so the row is still committed; a later
				// getSnapshotItemsContent that finds the file missing or empty deletes that row.
				BackupLog.log(Level.WARNING, DB_Helper.class, "updateSnapshotItemsContent", "saving cache file", e);
			}
			finally
			{
				if(null != bos) try{bos.close();}catch(Exception e){}
				if(null != fos) try{fos.close();}catch(Exception e){}
			}

			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Splits the comma-separated list and, for each piece, deletes every file in the snapshots
	 * directory whose name starts with that piece followed by "_".
	 */
	private void clearSnapshotsFiles(String snapshotIDs)
	{
		final String[] exIDs = snapshotIDs.toString().split(",");
		if(null != exIDs)
		{
			for(final String ID : exIDs)
			{
				File[] files = mSnapshotsDir.listFiles(new FilenameFilter()
				{
					@Override
					public boolean accept(File dir, String filename)
					{
						return filename.startsWith(ID + "_");
					}
				});
				if(null != files)
				{
					for(final File file : files) file.delete();
				}
			}
		}
	}

	/**
	 * Deletes every snapshot file whose name does not start with "<id>_" for an id in the list;
	 * empty ids are skipped. With ids "s1" and "s2", "s1_77_1.snap" is kept and "s3_77_1.snap" is
	 * deleted. An empty list deletes every file, and a null list does nothing.
	 */
	private void clearNonExistsSnapshotFiles(final Vector<SnapshotHolder> serverSnapshots)
	{
		if(serverSnapshots == null) return;
		try
		{
			// files to delete
			final File[] files = mSnapshotsDir.listFiles(new FilenameFilter()
			{
				@Override
				public boolean accept(File dir, String filename)
				{
					String id;
					boolean result = false;
					for(final SnapshotHolder holder : serverSnapshots)
					{
						id = holder.mID;
						if(TextUtils.isEmpty(id)) continue;
						if(result = filename.startsWith(id + "_")) break;
					}
					return result ? false : true;
				}
			});
			if(null != files)
			{
				for(final File file : files) file.delete();
			}
		}catch(Exception e){}
	}

	/**
	 * The shared name scheme for content files; the parent passed in is already the hashed value.
	 */
	private String composeSnapshotFileName(String snapshotID, String parent, int page)
	{
		return snapshotID + "_" + parent + "_" + page + ".snap";
	}

	/**
	 * Removes all content rows and files, then recreates the directory; the snapshots table is
	 * left as it is.
	 */
	public void clearSnapshotCache()
	{
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_SNAPSHOT_CONTENT);
		Utils2.deleteDirectory(mSnapshotsDir);
		prepareCacheDirs();
	}

	/**
	 * Reconciles stored snapshots with the given list. A stored snapshot survives only if it is
	 * younger than MAX_AGE and the list has the same id with the same modification time. A
	 * survivor lends its _id and creation date to the matching new holder, so it is updated in
	 * place and its age keeps counting from first sighting. Every other stored id is deleted, with
	 * its content rows removed by cascade and its files removed from disk.
	 */
	public void updateSnapshotList(final Vector<SnapShot> availableSnapshots)
	{
		final SQLiteDatabase db = getWritableDatabase();
		final Vector<SnapshotHolder> localSnapshots = new Vector<SnapshotHolder>();
		final Vector<SnapshotHolder> foundSnapshots = SnapshotHolder.fromSnapshots(availableSnapshots);
		Cursor c = null;
		try
		{
			c = db.query(
					TABLE_SNAPSHOTS, 
					null, 
					null, 
					null,
					null, 
					null, 
					null);
			while(c.moveToNext())
			{
				try{localSnapshots.add(new SnapshotHolder(c));}catch(Exception e){}
			}
		}catch(Exception e){}
		finally
		{
			if(c != null) c.close();
		}
		StringBuffer exIDs = null;
		if(localSnapshots.size() > 0)
		{
			exIDs = new StringBuffer();
			SnapshotHolder aholder;
			SnapshotHolder sholder;
			// collect local snapshots that are expired or no longer match the server
			for(int aIdx = 0; aIdx < localSnapshots.size();)
			{
				aholder = localSnapshots.get(aIdx);
				boolean bRemove = true;
				if(!aholder.isExpired())
				{
					for(Iterator<SnapshotHolder> sIter = foundSnapshots.iterator(); sIter.hasNext();)
					{
						sholder = sIter.next();
						if(aholder.mID.equals(sholder.mID))
						{
							if(aholder.mModificationDate.getTime() == sholder.mModificationDate.getTime())
							{
								bRemove = false;
								sholder._id = aholder._id;
								sholder.mCreationDate = aholder.mCreationDate;
							}
							break;
						}
					}
				}
				if(bRemove)
				{
					if(exIDs.length() > 0) exIDs.append(',');
					exIDs.append('\'');
					// Single quotes are doubled so each id is a valid SQL literal, e.g. O'x
					// becomes 'O''x'.
					exIDs.append(aholder.mID.replace("'", "''"));
					exIDs.append('\'');
					localSnapshots.remove(aIdx);
				}
				else aIdx++;
			}
			localSnapshots.clear();
		}
		if(exIDs != null && exIDs.length() > 0)
		{			
			try
			{
				// Deleting first means a changed or expired snapshot is re-inserted below with a
				// fresh creation date, without clashing with the UNIQUE constraint on ID.
				db.execSQL("DELETE FROM " + TABLE_SNAPSHOTS + " WHERE " + COL_SNAPSHOTS_ID + " IN (" + exIDs + ")");
				clearSnapshotsFiles(exIDs.toString());
			}
			catch (Exception ex)
			{
				BackupLog.log(Level.SEVERE, DB_Helper.class, "updateSnapshotList", "Unexpected db exception while clearing cache", ex);
			}
		}
		
		clearNonExistsSnapshotFiles(foundSnapshots);

		if(foundSnapshots.size() > 0)
		{
			db.beginTransaction();
			try
			{
				for(final SnapshotHolder sh : foundSnapshots)
				{
					final ContentValues cv = new ContentValues();
					cv.put(COL_SNAPSHOTS_ID, sh.mID);
					cv.put(COL_SNAPSHOTS_MODIFICATION_DATE, sh.mModificationDate.getTime());
					cv.put(COL_SNAPSHOTS_CREATION_DATE, sh.mCreationDate.getTime());
					// A holder without a stored _id, or whose update matched no row, is reset to
					// -1 and inserted instead.
					if(sh._id > -1 ? db.update(TABLE_SNAPSHOTS, cv, COL_ID + " = " + sh._id, null) < 1 : true)
					{
						sh._id = -1;
					}
					if(sh._id < 0)
					{
						// An insert failure is only logged; the transaction still commits the
						// other rows.
						if(db.insert(TABLE_SNAPSHOTS, null, cv) < 1) BackupLog.log(Level.SEVERE, "Unable to insert new SNAPSHOTS record");
					}
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	/**
	 * Returns the cached thumbnail, or null. A stored source size that differs from sourceFileSize
	 * means the source changed, so the entry is discarded. A hit refreshes the last-touched time,
	 * which keeps the entry from expiring. Any exception is logged and gives null.
	 */
	public Bitmap getThumbnail(final String snapshotID, final String itemID, final long sourceFileSize)
	{
		Cursor cursor = null;
		try
		{
			clearThumbnailCache();

			try
			{
				cursor = getThumbCursor(snapshotID, itemID);
				if(cursor.moveToFirst())
				{
					// Column indexes follow the projection in getThumbCursor: 0 is the size, 1 the
					// data, 2 the type. An unknown ordinal throws and ends in the catch below.
					final DataType dataType = DataType.values()[cursor.getInt(2)];
					final long thumbSourceFileSize = cursor.getLong(0);
					if(sourceFileSize != thumbSourceFileSize)
					{
						if(dataType == DataType.FILE_NAME)
						{
							if(!deleteThumbFile(snapshotID, itemID)) throw new Exception("Unable to dispose from thumbnail file snapshotId=" + snapshotID + " itemId=" + itemID);
						}
						if(getReadableDatabase().delete(TABLE_THUMBNAILS, COL_SNAPSHOT_ID + " = ? AND " + COL_ITEM_ID + " = ?", new String[] {snapshotID, itemID}) > 0)
						{
							BackupLog.log(Level.INFO, "Deleted cached record of thumbnail [" + snapshotID + "," + itemID + "] because source file size " + sourceFileSize + " is unequal to stored " + thumbSourceFileSize);
						}
						return null;
					}
					ContentValues cv = new ContentValues(1);
					cv.put(COL_RECORD_LAST_TIME_TOUCHED, System.currentTimeMillis());
					getWritableDatabase().update(TABLE_THUMBNAILS, cv, COL_SNAPSHOT_ID + " = ? AND " + COL_ITEM_ID + " = ?", new String[] {snapshotID, itemID});

					switch(dataType)
					{
						case BLOB:
							byte[] thumbData = cursor.getBlob(1);
							// A null or empty blob cannot be decoded, so the row is deleted and
							// the method falls through to return null.
							if(thumbData != null && thumbData.length != 0)
							{
								return BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
							}
							else if(getWritableDatabase().delete(TABLE_THUMBNAILS, COL_SNAPSHOT_ID + " = ? AND " + COL_ITEM_ID + " = ?", new String[] {snapshotID, itemID}) > 0)
							{
								BackupLog.log(Level.INFO, "Blob thumbnail data is corrupt");
							}
						break;
						case FILE_NAME:
							if(new File(composeAbsoluteFilePath(mThumbsDir, composeThumbFileName(snapshotID, itemID))).exists())
							{
								// BitmapFactory.decodeFile returns null for a file it cannot
								// decode, which is passed on to the caller.
								return BitmapFactory.decodeFile(composeAbsoluteFilePath(mThumbsDir, cursor.getString(1)));
							}
							else
							{
								if(getWritableDatabase().delete(TABLE_THUMBNAILS, COL_SNAPSHOT_ID + " = ? AND " + COL_ITEM_ID + " = ?", new String[] {snapshotID, itemID}) > 0)
								{
									BackupLog.log(Level.INFO, "File thumbnail snapShotID=" + snapshotID + "itemId" + itemID + "data is corrupt and had been deleted");
								}
							}
						break;
					}
				}
			}
			catch (Exception ex)
			{
				BackupLog.log(Level.WARNING, "Unable to retrieve thumbnail for snapshotID: " + snapshotID + " and itemID: " + itemID, ex);
			}
		}
		finally
		{
			if(cursor != null) cursor.close();
		}
		return null;
	}

	/**
	 * Writes a REPLACE row naming the ".thm" file, then the file itself, in one transaction. If
	 * the file write throws, setTransactionSuccessful is skipped and the row change is rolled
	 * back.
	 */
	public void putThumbnailExternal(final String snapshotID, final String itemID, final long sourceFileSize, final byte[] thumbnail)
	{
		clearThumbnailCache();

		final String fileName = composeThumbFileName(snapshotID, itemID);
		
		getWritableDatabase().beginTransaction();
		BufferedOutputStream fos = null;
		try
		{
			getWritableDatabase().execSQL("REPLACE INTO " + TABLE_THUMBNAILS + " (" + COL_SNAPSHOT_ID + "," + COL_ITEM_ID + "," + COL_SOURCE_FILE_SIZE + "," + COL_DATA + "," + COL_DATA_TYPE + "," + COL_RECORD_LAST_TIME_TOUCHED + ") VALUES (?,?,?,?,?,?)",
					new Object[] { snapshotID, itemID, sourceFileSize, fileName, DataType.FILE_NAME.ordinal(), System.currentTimeMillis() });
			fos = new BufferedOutputStream(new FileOutputStream(composeAbsoluteFilePath(mThumbsDir, fileName)));
			fos.write(thumbnail,  0, thumbnail.length);
			fos.close();
			getWritableDatabase().setTransactionSuccessful();
		}
		catch(Exception e)
		{
			BackupLog.log(Level.WARNING, "Unable to store thumbnail snapshotID=" + snapshotID + " itemsID=" + itemID, e);
			if(fos != null) try{fos.close();}catch(Exception E){}
		}
		finally
		{
			getWritableDatabase().endTransaction();
		}
	}

	/**
	 * Stores the image bytes in the row itself; REPLACE overwrites any entry for the same
	 * (snapshotID, itemID).
	 */
	public void putThumbnailInternal(String snapshotID, String itemID, long sourceFileSize, final byte[] thumbnail)
	{
		clearThumbnailCache();
		getWritableDatabase().execSQL("REPLACE INTO " + TABLE_THUMBNAILS + " (" + COL_SNAPSHOT_ID + "," + COL_ITEM_ID + "," + COL_SOURCE_FILE_SIZE + "," + COL_DATA + "," + COL_DATA_TYPE + "," + COL_RECORD_LAST_TIME_TOUCHED + ") VALUES (?,?,?,?,?,?)",
				new Object[] { snapshotID, itemID, sourceFileSize, thumbnail, DataType.BLOB.ordinal(), System.currentTimeMillis() });
	}

	/**
	 * Runs at most once every four hours; Math.abs also lets a sweep run when the clock has moved
	 * backwards. Files of FILE_NAME rows untouched for more than seven days are deleted first,
	 * then all expired rows of either type. For example, with now = 1,000,000,000,000 the cutoff
	 * is 999,395,200,000. The sweep time is recorded only after the row delete returns.
	 */
	private synchronized void clearThumbnailCache()
	{
		if(Math.abs(System.currentTimeMillis() - mLastTimeClearedThumbnailCache) < MIN_TIME_TO_RUN_CLEAR_THUMBNAIL_CACHE) return;
		Cursor cursor = null;
		try
		{
			cursor = getReadableDatabase().query(
					TABLE_THUMBNAILS,
					new String[] {COL_DATA},
					COL_RECORD_LAST_TIME_TOUCHED + " < " + (System.currentTimeMillis() - MAX_TIME_TO_HOLD_THUMBNAIL) + " AND " + COL_DATA_TYPE + " = " +  DataType.FILE_NAME.ordinal(),
					null,
					null,
					null,
					null);
			while(cursor.moveToNext())
			{
				if(!deleteThumbFile(cursor.getString(0))) BackupLog.log(Level.WARNING, "Unable to delete file: " + cursor.getString(0));
			}
		}
		catch(Exception e)
		{
			BackupLog.log(Level.SEVERE, "Caching error:", e);
		}
		finally
		{
			if(cursor != null) cursor.close();
		}
		final int deletedRecordsCount = getWritableDatabase().delete(
				TABLE_THUMBNAILS,
				COL_RECORD_LAST_TIME_TOUCHED + " < " + (System.currentTimeMillis() - MAX_TIME_TO_HOLD_THUMBNAIL),
				null);
		BackupLog.log(Level.INFO, "Deleted " + deletedRecordsCount + " as a result of thumbnail cache clearing");
		mLastTimeClearedThumbnailCache = System.currentTimeMillis();
	}

	/**
	 * The column order here fixes the indexes that getThumbnail reads.
	 */
	private Cursor getThumbCursor(final String snapshotID, final String itemID)
	{
		return getReadableDatabase().query(
				TABLE_THUMBNAILS,
				new String[] {COL_SOURCE_FILE_SIZE, COL_DATA, COL_DATA_TYPE},
				COL_SNAPSHOT_ID + " = ? AND " + COL_ITEM_ID + " = ?",
				new String[] {snapshotID, itemID},
				null,
				null,
				null);
	}

	private boolean deleteThumbFile(final String snapshotID, final String itemID)
	{
		return deleteThumbFile(composeThumbFileName(snapshotID, itemID));
	}

	/**
	 * Returns false when the file is already absent, so callers see a missing file as a failed
	 * delete.
	 */
	private boolean deleteThumbFile(final String file)
	{
		final File thumbFile = new File(composeAbsoluteFilePath(mThumbsDir, file));
		if(!thumbFile.exists()) return false;
		return thumbFile.delete();
	}

	private String composeThumbFileName(final String snapshotID, final String itemID)
	{
		return snapshotID + "_" + itemID + ".thm";
	}

	private String composeAbsoluteFilePath(final File dir, final String path)
	{
		return dir.getAbsolutePath() + "/" + path;
	}

	/**
	 * In-memory form of a snapshots row or of a listed snapshot; _id stays -1 until it is known to
	 * match a stored row.
	 */
	private static class SnapshotHolder
	{
		long _id = -1;
		private String mID = null;
		private Date mModificationDate;
		private Date mCreationDate;
		/**
		 * 864,000,000 ms; the int product fits below 2^31 before it is widened to long.
		 */
		protected static final long MAX_AGE = 10 * 24 * 60 * 60 * 1000;// 10 days
		protected SnapshotHolder(Cursor c)
		{
			_id = c.getLong(c.getColumnIndex(COL_ID));
			mID = c.getString(c.getColumnIndex(COL_SNAPSHOTS_ID));
			mModificationDate = new Date(c.getLong(c.getColumnIndex(COL_SNAPSHOTS_MODIFICATION_DATE)));
			mCreationDate = new Date(c.getLong(c.getColumnIndex(COL_SNAPSHOTS_CREATION_DATE)));
		}
		/**
		 * The creation date starts as now and is replaced by the stored date when
		 * updateSnapshotList finds a matching row that is kept.
		 */
		protected SnapshotHolder(SnapShot snapshot)
		{
			mID = snapshot.getID();
			mModificationDate = snapshot.getModificationDate();
			mCreationDate = new Date(System.currentTimeMillis());
		}
		/**
		 * True once more than ten days have passed since the creation date; updateSnapshotList
		 * then drops the stored snapshot and re-inserts it.
		 */
		protected boolean isExpired()
		{
			return (System.currentTimeMillis() - mCreationDate.getTime()) > MAX_AGE;
		}
		protected static Vector<SnapshotHolder> fromSnapshots(final Vector<SnapShot> snapshots)
		{
			Vector<SnapshotHolder> result = new Vector<SnapshotHolder>();
			for(final SnapShot snapshot : snapshots)
			{
				result.add(new SnapshotHolder(snapshot));
			}
			return result;
		}
	}
}
