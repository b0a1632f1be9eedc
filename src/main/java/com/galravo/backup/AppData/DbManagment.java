/*
 * Links the Android content providers (calendar events, SMS, media files and, through subclasses,
 * contacts) with a local SQLite cache that keeps sync state for each content type. getInstance
 * picks a subclass by SDK level, opens the cache database and probes calendar access.
 * openOrCreateCachedTables must run before the load, insert, update, delete and save methods,
 * which use one table per ContentType keyed by localId or, for file types, by filePath. The
 * fillVItem*Body methods turn provider cursor rows into VItem objects. processVItem sends an
 * incoming VItem by content type to code that inserts, updates or deletes the matching provider
 * row and writes the new local id back. Static helpers validate record values, pack and unpack
 * contact address records, and ask the media scanner to index folders.
 */
package com.galravo.backup.AppData;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.MediaStore;

import com.galravo.backup.AppData.DBconstans.ActionType;
import com.galravo.backup.AppData.DBconstans.Attributes;
import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppData.DBconstans.MimeType;
import com.galravo.backup.AppData.Vitems.BaseValue;
import com.galravo.backup.AppData.Vitems.VItem;
import com.galravo.backup.AppData.Vitems.VItem.Contact;
import com.galravo.backup.AppData.Vitems.VItem.ContactFolder;
import com.galravo.backup.AppData.Vitems.VItem.Meeting;
import com.galravo.backup.AppData.Vitems.VItem.MessageFlag;
import com.galravo.backup.AppData.Vitems.VItemCollection;
import com.galravo.backup.AppData.Vitems.VItemException;
import com.galravo.backup.AppData.Vitems.VRecord;
import com.galravo.backup.AppLogic.Alcatel_CP200;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.AppLogic.Motorola_XT910;
import com.galravo.backup.AppLogic.Sony_Xperia_Z;
import com.galravo.backup.network.NetSettings;
import com.galravo.backup.utils.Telephony;
import com.galravo.backup.utils.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Subclasses supply contact reading and writing, attendee handling and the list of unsupported
 * calendar ids; the calendar, SMS, file and cache logic they share is here.
 */
public abstract class DbManagment {
	public static final String IM_PREFIX  = "pre:";
	public static final int cMethodsOffset = 200, pttMethodsOffset = 300, orgTypeOffset = 100;
	/**
	 * The low 11 bits of an address record's attribute hold its address type, and the bits above
	 * pick which part of the address the record holds. Example: 32769 & 0x7FF = 1 and 65537 &
	 * 0x7FF = 1, so both records belong to the type-1 address.
	 */
	protected static final int typeMask=0x7FF;

	/**
	 * When hasCalendars counts usable calendars, it leaves out any calendar whose display name is
	 * in this set.
	 */
	protected static final HashSet<String> mUnsupportedCalendarNames = new HashSet<String>();
	static{
		// Add all the names to filter
		mUnsupportedCalendarNames.add("Birthdays");
		mUnsupportedCalendarNames.add("Holidays in Israel");
		mUnsupportedCalendarNames.add("חגים בישראל");
	}

	/**
	 * Stays -1 until getCalendarID runs, and a negative value makes processVItem_Meeting refuse to
	 * write events. It is 1 when all calendars are in use, and 0 below API 5 or when no matching
	 * calendar is usable and hiding is off.
	 */
	protected int  calendarID = -1;
	/**
	 * Set from the SDK version each time getInstance runs.
	 */
	public static int sdkLevelApi = -1;

	public static HashMap<Object,Integer> tfMapping;
	public static HashMap<Object,Integer> afMapping;
	public static boolean isIden=false;

	/**
	 * Separators for packed address strings of the form "<name>=<value>;<name>=<value>".
	 */
	private static final String TYPE_SEPARATOR = ",", RECORD_SEPARATOR =";", ASSIGNMET_MARK = "=";
	/**
	 * A serialized contact list that the self test in main parses to exercise address composing
	 * and parsing.
	 */
	final static String vItemString = "--VItmLst_1A2B3C\r\n" +
			"#=Contact\r\n" +
			"$A=2\r\n" +
			"ID=207278166\r\n" +
			"UI=\r\n" +
			"$D=20101110160008\r\n" +
			"IF=0\r\n" +
			"31:0=?????\r\n" +
			"32:0=???\r\n" +
			"33:0=?????\r\n" +
			"1:1=5555\r\n" +
			"6:1=someone@mail.example\r\n" +
			"20:32770=???\r\n" +
			"20:32769=???\r\n" +
			"20:65537=????\r\n" +
			"20:16385=????\r\n" +
			"20:131073=?????\r\n" +
			"20:4097=?????\r\n" +
			"20:65538=?????????\r\n" +
			"--VItmLst_1A2B3C--\r\n";


	private static final String DATABASE_NAME   = "cashedTables.db";
	private static final int    DB_MODE         = 32768;

	public static final String[] TABLE_NAMES;
	public static final String[] PROJECTION;
	protected static Context context = null;



	/**
	 * Takes the enum names in declaration order but stops one short of the end, so the last
	 * declared ContentType has no entry; dropTables walks this array, while
	 * openOrCreateCachedTables walks the enum itself.
	 */
	private static String[] generateTableNames() {
		String[] result = new String[ContentType.values().length-1];
		for(int i=0;i<result.length;i++)
			result[i] = ContentType.values()[i].name();
		return  result;
	}


	/**
	 * Maps the reminder keys used by Meeting to provider reminder method numbers.
	 * processVItem_Meeting walks its keys when writing reminders, and the inverse map turns a
	 * provider method number back into a key when reading.
	 */
	public static HashMap<String,Integer> reminderPrefsMap = new HashMap<String, Integer>();
	public static HashMap<Integer,String> reminderPrefsInverseMap;
	protected boolean mIsWorkWithAllCalendars    = false;
	static {
		reminderPrefsMap.put("RDEF", 0);
		reminderPrefsMap.put("RDEF", 1);
		reminderPrefsMap.put("REM", 2);
		// Built by swapping each key/value pair left in reminderPrefsMap, so a method number leads
		// back to its key.
		reminderPrefsInverseMap = new HashMap<Integer, String>(reminderPrefsMap.size());
		for (String key : reminderPrefsMap.keySet())
		{
			reminderPrefsInverseMap.put(reminderPrefsMap.get(key), key);
		}
	}

	static
	{
		 TABLE_NAMES =  generateTableNames();
		 // The order of these names is the column index order that loadCachedTable reads back (0
		 // localId through 7 eDate). The other cache methods address columns by these indexes.
		 PROJECTION  = new  String[]{"localId",
		                             "remoteId",
		                             "hash",
		                             "action",
		                             "synced",
		                             "filePath",
		                             "sDate",
		                             "eDate"};
	 }


	/**
	 * Opened in getInstance and used by every cache table method.
	 */
	private SQLiteDatabase db           = null;

	public static DbManagment getInstance(Context context) throws SQLiteException, SecurityException {
		DbManagment res = null;


		// Example: SDK 3 or 4 gives DbManagement_AL_3_4, 10 gives DbManagment_AL_5_10, 16 gives
		// DbManagment_AL_14_19 and 21 gives DbManagement_AL_19_plus. Levels of 2 or less fall into
		// the else branch and get DbManagment_AL_5_10.
		int api = sdkLevelApi = Integer.parseInt(Build.VERSION.SDK);
		if(api > 2 && api < 5)
		{
			NetSettings.HANDSET_PLATFORM = "ANDROID";
			res = new DbManagement_AL_3_4();

		}
		else
		{
			NetSettings.HANDSET_PLATFORM = (GProp.platformConfig instanceof Alcatel_CP200 ? "BREW_" : "") + "ANDROID3";
			if(sdkLevelApi < 14)
			{
				res = new DbManagment_AL_5_10();
			}
			else if(sdkLevelApi > 13 && sdkLevelApi < 19)
			{
				res = new DbManagment_AL_14_19();
			}
			else {
                res = new DbManagement_AL_19_plus();
            }
		}

		// context is static, so the latest getInstance call sets it for every instance.
		res.context = context;
		res.db = context.openOrCreateDatabase(DATABASE_NAME, DB_MODE, null);
		if (res.db == null)
    		throw new SQLiteException("Could not open or create database " + DATABASE_NAME);

				// Checking if personal setting to work only with one calendar
        res.mIsWorkWithAllCalendars = GProp.ProviderSetting.isToWorkWithAllCalendars() &&
                                      ! GProp.platformConfig.isForceUseConfigDefinedCalendar();
	    // mIsWorkWithAllCalendars is set just above because getCalendarID reads it. A
	    // SecurityException, such as a missing calendar permission, does not stop creation; it
	    // marks the calendar state unavailable so that refreshCalendarStateIfNeeded tries again
	    // later.
	    try {
	        res.calendarID = res.getCalendarID(context.getContentResolver());
	        res.hasCalendars = res.hasCalendars(context.getContentResolver());
	        res.isCalendarStateAvailable = true;
	    } catch (SecurityException e)
	    {
	        res.isCalendarStateAvailable = false;
	    }
    	return res;
    }

    boolean isCalendarStateAvailable = false;
    protected boolean hasCalendars = true;

    /**
     * Reads again whether usable calendars exist and which calendar to target. Only a
     * SecurityException clears the availability flag; any other failure is logged and leaves the
     * flag as it was.
     */
    public void refreshCalendarState()
    {
        try {
            hasCalendars = hasCalendars(context.getContentResolver());
            refreshCalendarID();
            isCalendarStateAvailable = true;

        } catch (SecurityException e)
        {
            isCalendarStateAvailable = false;
        } catch (Exception e)
        {
        	BackupLog.log(Level.SEVERE, "Unable to refresh calendar state", e);
        }
    }

    public void refreshCalendarStateIfNeeded()
    {
        if(! isCalendarStateAvailable())
            refreshCalendarState();
    }

    public boolean isCalendarStateAvailable()
    {
        return isCalendarStateAvailable;
    }

    public boolean hasCalendars()
    {
        return this.hasCalendars;
    }

    /**
     * A null name is never ignored.
     */
    protected boolean isIgnoredCalendar(String calendarName)
    {
        if(calendarName != null)
        {
            return mUnsupportedCalendarNames.contains(calendarName);
        }
        return false;
    }

    /**
     * Counts all calendar rows and subtracts those whose display name is ignored. Example: three
     * calendars with one named "Birthdays" give 2, so the result is true. Returns false below API
     * 5, on a null cursor or after a logged error, and rethrows SecurityException so callers can
     * mark the calendar state unavailable.
     */
    protected boolean hasCalendars(ContentResolver cr)
    {
        Cursor cursor = null;
        try {
            if (Integer.parseInt(Build.VERSION.SDK) < 5)
                return false;
            cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id", "displayName"}
                    , null, null, "_id ASC");

            if(cursor != null)
            {
                int count = cursor.getCount();
                while(cursor.moveToNext())
                {
                    if(isIgnoredCalendar(cursor.getString(1)))
                        count--;
                }
                return count > 0;
            }
            return false;

        } catch (SecurityException e)
        {
            throw e;
        } catch (Exception e)
        {
        	BackupLog.log(Level.SEVERE, DbManagment.class, "hasCalendars", "Unable to retrieve calendars", e);
            return false;
        } finally
        {
            if(cursor != null)
                cursor.close();
        }
    }

    public void refreshCalendarID()
    {
        try {
            calendarID = getCalendarID(context.getContentResolver());
        } catch (Exception e)
        {
        	BackupLog.log(Level.SEVERE, "Unable to refresh calendar id", e);
        }
    }
    
	/**
	 * Must run before the other cache table methods; it creates any missing table, one for each
	 * ContentType.
	 */
	public void openOrCreateCachedTables() {

        // A pending forced clear drops the tables first, then resets the flag and saves the
        // properties so that the drop happens only once.
        if(GProp.FORCE_DATA_CLEAR)
        {
            dropTables();
            GProp.FORCE_DATA_CLEAR = false;
            GProp.WriteProperties();
        }

		for(ContentType contentType : ContentType.values())
		{
			// File types use filePath as primary key and keep localId as a plain column, while
			// other types key on localId. This choice decides which column the update and delete
			// methods match on.
			boolean isFile = (contentType.bitWise & ContentType.File.bitWise) != 0;
			db.execSQL("CREATE TABLE IF NOT EXISTS " + contentType.name()                       + " ("
					+   PROJECTION[0] + " INTEGER" + (isFile ? "," : " PRIMARY KEY,") //localID
					+   PROJECTION[1] + " INTEGER," //remoteID
					+   PROJECTION[2] + " INTEGER," //hash
					+   PROJECTION[3] + " INTEGER," //action
					+   PROJECTION[4] + " INTEGER," //synced
					+   PROJECTION[5] + " TEXT"     //file path
					+ (isFile ? " PRIMARY KEY," : ",") //file path
					+   PROJECTION[6] + " INTEGER,"  //sDate
					+   PROJECTION[7] + " INTEGER);" //eDate
					);
		}
	}

	/**
	 * Drops each table named in TABLE_NAMES. If a table is missing, the failure is logged and the
	 * loop goes on.
	 */
	public void dropTables()
	{
		for(String table : TABLE_NAMES)
		{
			try{
				db.execSQL("DROP TABLE " + table + ";");
			}catch (SQLiteException sqle)
			{
				BackupLog.log(Level.INFO, "Unable to dispose from table "+table);
			}
		}
	}

	public DbItemsCollection loadCachedTable(ContentType contentType)
	{
		// File tables are ordered by filePath, all others by localId.
		final String ORDER_BY = ((  ContentType.File.getBitWise()
								  & contentType.getBitWise())
								  != 0
								  ? PROJECTION[5]
								  : PROJECTION[0])
								+ " ASC";

		Cursor cursor   =
		db.query    (
					contentType.name(),
					PROJECTION,
					null,
					null,
					null,
					null,
					ORDER_BY
					);
		DbItemsCollection  result     = new DbItemsCollection(contentType.name(), 0);
		DbItem item;
		while(cursor.moveToNext())
		{
			// action is stored as an ActionType ordinal, so reordering that enum changes how
			// existing rows load, and a stored value out of range throws here.
			item  = new DbItem(
								cursor.getLong(0),
								cursor.getLong(1),
								cursor.getLong(2),
								ActionType.values()[cursor.getInt(3)],
								cursor.getInt(4)!=0,
								cursor.getString(5),
								cursor.getLong(6),
								cursor.getLong(7));
			result.add(item);
		}
		cursor.close();

		return result;
	}

	/**
	 * Only the path is bound as a parameter; the numbers are written into the SQL text. A primary
	 * key clash (the same localId, or the same filePath for file types) raises
	 * SQLiteConstraintException and the call becomes updateDbItem, so this acts as
	 * insert-or-update.
	 */
	public boolean insertDbItem (ContentType contentType, DbItem item)
	{
		try 
		{
			
			// String.valueOf turns a null path into the text "null", so the bound argument is
			// never null.
			db.execSQL( "INSERT INTO "   + contentType.name()  + " ("
    					+   PROJECTION[0] + "," //localID
    					+   PROJECTION[1] + "," //remoteID
    					+   PROJECTION[2] + "," //hash
    					+   PROJECTION[3] + "," //action
    					+   PROJECTION[4] + "," //synced
    					+   PROJECTION[5] + "," //filePath
    					+   PROJECTION[6] + "," //sDate
    					+   PROJECTION[7] + ") VALUES (" //eDate
    					+                 item.getLocalID()     + ", "  //localID
    					+                 item.getRemoteID()    + ", "  //remoteID
    					+                 item.getHash()        + ", "  //hash
    					+                 item.getActionType().ordinal() + ", "  //action
    					+                ((item.getSynced() ? 1 : 0)+ "," ) //synced
    					+                "?,"   //file path
    					+                 item.getSDate()       + ","   //sDate
    					+                 item.getEDate()       + ");",  //eDate
    					new Object[] {String.valueOf(item.getFilePath())}
    					);
		} catch(SQLiteConstraintException found)
		{
			BackupLog.log(Level.SEVERE, "trying to update item", found);
			return updateDbItem(contentType, item);
		}
		catch(SQLiteException e)
		{
			BackupLog.log(Level.SEVERE, "unable to insert item [Content Type:" + contentType.name()+"\t"+item+"]", e);
			return false;
		}
		return true;
	}

	public boolean updateDbItem (ContentType contentType, DbItem item)
	{
	    try
	    {
            // Non-file rows are matched by localId and every other column is rewritten. File rows
            // are matched by filePath and their localId is rewritten in its place.
            if((contentType.getBitWise() & ContentType.File.getBitWise()) == 0)
            {
    
    			db.execSQL( "UPDATE "   + contentType.name()  + " SET "
    					+   PROJECTION[1] + " = " +              item.getRemoteID()    + "," //remoteID
    					+   PROJECTION[2] + " = " +              item.getHash()        + "," //hash
    					+   PROJECTION[3] + " = " +              item.getActionType().ordinal() + "," //action
    					+   PROJECTION[4] + " = " + (           (item.getSynced() ?
    					                                            1 : 0))           + "," //synced
    					+   PROJECTION[5] + " = ?," //filePath
    					+   PROJECTION[6] + " = " +              item.getSDate()       + "," //sDate
    					+   PROJECTION[7] + " = " +              item.getEDate()       + //eDate
    					" WHERE " + PROJECTION[0] + "=" +            item.getLocalID()     + ";",  //localID
    					new Object[] {String.valueOf(item.getFilePath())}
    					);
            }
            else
            {
                db.execSQL( "UPDATE "   + contentType.name()  + " SET "
                        +   PROJECTION[0] + " = " +              item.getLocalID()     + "," //localID
                        +   PROJECTION[1] + " = " +              item.getRemoteID()    + "," //remoteID
                        +   PROJECTION[2] + " = " +              item.getHash()        + "," //hash
                        +   PROJECTION[3] + " = " +              item.getActionType().ordinal() + "," //action
                        +   PROJECTION[4] + " = " + (           (item.getSynced() ?
                                                                    1 : 0))           + "," //synced
                        +   PROJECTION[6] + " = " +              item.getSDate()       + "," //sDate
                        +   PROJECTION[7] + " = " +              item.getEDate()       + //eDate
                        " WHERE " + PROJECTION[5] + " = ?;",  //filePath
                        new Object[] {String.valueOf(item.getFilePath())}
                        );
                
            }
    		
	    } catch(SQLException e)
		{
			BackupLog.log(Level.SEVERE, "unable to update item [Content Type: " + contentType.name()+"\t"+item+"]", e);
			return false;
		}		
		return true;
	}

	/**
	 * Picks the key by content type: localId for non-file tables, filePath for file tables.
	 */
	public boolean deleteDbItem(ContentType contentType, DbItem item)
	{
		if((contentType.getBitWise() & ContentType.File.getBitWise()) == 0)
			return deleteDbItem(contentType,item.getLocalID());
		else
			return deleteDbItem(contentType, item.getFilePath());
	}

	/**
	 * Same routing for a VItem, whose file id serves as the path.
	 */
	public boolean deleteDbItem(VItem vItem)
	{
        if((vItem.getContentType().getBitWise() & ContentType.File.getBitWise()) == 0)
            return deleteDbItem(vItem.getContentType(),vItem.getLocalID());
        else
            return deleteDbItem(vItem.getContentType(), vItem.getFileID());
	}

	/**
	 * Refuses file types, because their rows are keyed by path.
	 */
	public boolean deleteDbItem(ContentType contentType, long localID)
	{
		if((contentType.getBitWise() & ContentType.File.getBitWise()) != 0)
		{
			BackupLog.log(Level.SEVERE, "Invalid call to a function with content Type: "+contentType);
			return false;				
		}
		
		try
		{
			db.execSQL( "DELETE FROM "   + contentType.name() + " WHERE "
					+   PROJECTION[0] + " = " + localID       + ";"  //localID
					);
		}
		catch(SQLException e)
		{
			BackupLog.log(Level.SEVERE, "unable to delete item [Content Type:" + contentType.name()+"\tlocal id: "+ localID + "]", e);
			return false;				
		}
		return true;
	}

	/**
	 * Refuses non-file types, because their rows are keyed by localId.
	 */
	public boolean deleteDbItem(ContentType contentType, String fileName)
	{
		if((contentType.getBitWise() & ContentType.File.getBitWise()) == 0)
		{
			BackupLog.log(Level.SEVERE, "Invalid call to a function with content Type: "+contentType);
			return false;				
		}
		
		try
		{
			db.execSQL( "DELETE FROM "   + contentType.name() + " WHERE "
					+   PROJECTION[5] + " = ?;",  //filePath
					new Object[] {String.valueOf(fileName)}
					);
		}
		catch(SQLException e)
		{
			BackupLog.log(Level.SEVERE, "unable to delete item [Content Type:" + contentType.name()+"\tfile id: "+ fileName + "]", e);
			return false;				
		}
		return true;
	}

	/**
	 * Replaces the whole table with the collection's contents. All inserts run in one transaction,
	 * committed by setTransactionSuccessful before endTransaction.
	 */
	public void saveCachedTable(DbItemsCollection table)
	{
		db.execSQL("DELETE FROM " + table.table_Name + ";");
		ContentValues   values = new ContentValues();

		db.beginTransaction();
		for(DbItem item : table)
		{
			values.clear();
			values.put(PROJECTION[0], item.getLocalID());
			values.put(PROJECTION[1], item.getRemoteID());
			values.put(PROJECTION[2], item.getHash());
			values.put(PROJECTION[3], item.getActionType().ordinal());
			values.put(PROJECTION[4], item.isSynced());
			values.put(PROJECTION[5], item.getFilePath());
			values.put(PROJECTION[6], item.getSDate());
			values.put(PROJECTION[7], item.getEDate());
			db.insert(table.table_Name, null, values);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Closes the cache database when the instance is collected, ignoring any close error.
	 */
	protected void finalize() throws Throwable {
		try {
			if(db != null)
				db.close();
		} catch(Exception e) {}
		super.finalize();
	}

	public int getCalendarID() {
		return calendarID;
	}

	/**
	 * Only the first cursor carries file data.
	 */
	public VItem fillVItemFileBody (Cursor[] cursors, ContentType contentType)
	{
		return fillVItemFileBody (cursors[0], contentType);
	}

	public VItem fillVItemFileBody (Cursor cursor, ContentType contentType)
	{
        VItem result;
        try {
            // Splits the DATA path at its last separator into folder and file name;
            // "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM" and "a.jpg". A path with no separator
            // makes substring throw, and any failure here returns Monitor.damagedVItem.
            String pathData = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
			int from = pathData.lastIndexOf(File.separatorChar);
			String tmp[]      = new String[] {pathData.substring(0, from), pathData.substring(from+1)};
			VItem.File file  = new VItem.File( tmp[1],
											tmp[0],
											MimeType.getValueOf(cursor.getString  (cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE   ))), //mime_type
											cursor.getLong(cursor.getColumnIndex("date_modified")), //dateModified
											cursor.getLong  (cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
			result = new VItem(file,
								cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID)),
								pathData
					);

		} catch(Exception e)
		{
            BackupLog.log(Level.WARNING, DbManagment.class, "fillVItemFileBody", "Unable to retrieve file data", e);
            result = Monitor.damagedVItem;
        }
        return result;
    }

    /**
     * Prefers the MIME type matched from the part after the last dot of the path and falls back to
     * mt when nothing matches.
     */
    @SuppressWarnings("unused")
	private static MimeType resolveMimeType(ContentType contentType, String localPath, MimeType mt)
    {
    	if(contentType != null && localPath != null || mt != null)
    	{
    		String tmp[] = localPath.split("\\.");
    		MimeType byExtension = MimeType.getMimeTypeByExtension(contentType, tmp[tmp.length-1]);
    		return byExtension != null ? byExtension : mt;
    	}
    	return null;
    }


	public VItem fillVItemSMSBody (Cursor[] cursors)
	{
	    VItem result;
		try
		{
			int id            = cursors[0].getInt    (cursors[0].getColumnIndex("_id"         )); //_id
			String address    = cursors[0].getString (cursors[0].getColumnIndex("address"     )); //address
			String subject    = cursors[0].getString (cursors[0].getColumnIndex("subject"     )); //subject
			String text       = cursors[0].getString (cursors[0].getColumnIndex("body"        )); //body
			// The provider's type value is used as an index into ContactFolder, so the two orders
			// must line up.
			final ContactFolder contactFolder = ContactFolder.values()[cursors[0].getInt    (cursors[0].getColumnIndex("type"        ))]; //type
			final long sentDate      = cursors[0].getLong   (cursors[0].getColumnIndex("date"        )); //date
			final long threadID      = cursors[0].getLong(cursors[0].getColumnIndex("thread_id"   )); //thread_id
			int read         = (cursors[0].getInt
	                (cursors[0].getColumnIndex("read"        )) != 0 ? MessageFlag.Read.bitWise : 0);
			// A status of exactly 0x20 sets the delivery-notice flag; any other status leaves it
			// clear.
			int notifyDelivery = cursors[0].getInt
	                (cursors[0].getColumnIndex("status"        )) == 0x20 ? MessageFlag.NotifyDelivery.bitWise : 0;

			// For Inbox messages the address goes into from; for every other folder it goes into
			// to.
			VItem.SMS sms = new VItem.SMS(
	                contactFolder == ContactFolder.Inbox ? address : "", //from
	                contactFolder == ContactFolder.Inbox ? "" : address,//to
	                subject==null?"":subject,
	                text,
	                contactFolder,
	                sentDate,
	                read | notifyDelivery,
	                -1L);

			// When the platform packs thread ids, the thread id goes in the high 32 bits and the
			// message id in the low 32. Example: thread 3 with id 5 gives 3 << 32 | 5 =
			// 12884901893, which processVItem_SMS splits again.
			result = new VItem(sms, GProp.platformConfig.isToUseThreadIDWithSMSID() ?
	                (id | (threadID << 32)) : id);
		} catch(Exception e)
		{
            BackupLog.log(Level.WARNING, DbManagment.class, "fillVItemSMSBody", "Unable to retrieve SMS data", e);
			result = Monitor.damagedVItem;
		}
		return result;
	}

	/**
	 * Returns the midpoint of the two times: 10 and 20 ms give 20 + (10 - 20) / 2 = 15. Working
	 * from the larger value means the two times are never added together.
	 */
	private Date alignToMiddleTime (Date lhs, Date rhs)
	{
		long maxLong, minLong;
		if (lhs.getTime() > rhs.getTime())
		{
			maxLong = lhs.getTime();
			minLong = rhs.getTime();
		}
		else
		{
			maxLong = rhs.getTime();
			minLong = lhs.getTime();
		}
		return new Date(maxLong + ((minLong - maxLong) / 2));
	}

	/**
	 * Columns that fillVItemMeetingBody reads by name; getCalendarCursors may append "deleted".
	 */
	private static final String[] meetingsProjection = new String[]{
			"_id",
			"dtstart",
			"dtend",
			"title",
			"eventLocation",
			"description",
			"timezone",
			"allDay",
			"hasAlarm",
			"hasAttendeeData",
			"rrule",
			"calendar_id"
	};

	/**
	 * Walk state for the reminder cursor, shared across successive fillVItemMeetingBody calls.
	 * Because it is static, only one meeting pass can run at a time.
	 */
	protected static int  lastEventId             = -1,
						  lastReminderCursorIndex = 0,
						  lastAttendeeCursorIndex = 0;

	/**
	 * Call before each pass over an events cursor so the reminder walk starts fresh.
	 */
	public static void prepareVMeetingsCreation ()
	{
		lastEventId             = -1;
		lastReminderCursorIndex = 0;
		lastAttendeeCursorIndex = 0;
	}

	/**
	 * Expects the cursors from getCalendarCursors: [0] positioned on an event row, and [1]
	 * reminders and [2] attendees, both sorted by event_id ascending, with events visited in
	 * ascending _id order. Any failure outside the reminder and attendee steps returns
	 * Monitor.damagedVItem.
	 */
	public VItem fillVItemMeetingBody (Cursor[] cursors)
	{
		int localID = 0;
		try
		{
			localID         = cursors[0].getInt   (cursors[0].getColumnIndex("_id"));  //event ID
			Meeting result2 = new Meeting( cursors[0].getString(cursors[0].getColumnIndex("title"        )), //MeetingSubject
					                     new Date (cursors[0].getLong(cursors[0].getColumnIndex("dtstart"    ))), //startDate
					                     new Date (cursors[0].getLong(cursors[0].getColumnIndex("dtend"      ))) //endDate
										);
			result2.location        = cursors[0].getString(cursors[0].getColumnIndex("eventLocation"  ));
			result2.description     = cursors[0].getString(cursors[0].getColumnIndex("description"     ));
			result2.timeZone        = cursors[0].getInt   (cursors[0].getColumnIndex("timezone"   ));
			result2.timeZoneLocation= cursors[0].getString(cursors[0].getColumnIndex("timezone"   ));
			result2.isAllDayEvent   = cursors[0].getInt   (cursors[0].getColumnIndex("allDay"          )) !=0;
			
			// All-day times are moved back by the zone's raw offset, plus DST savings when the
			// date falls in daylight time, which undoes the forward shift applied in
			// processVItem_Meeting. Example: a +5h zone without DST moves the start back 5h.
			if(result2.isAllDayEvent)
			{
				TimeZone tz = TimeZone.getDefault();
				long offset;
		        if (tz.useDaylightTime() && tz.inDaylightTime(result2.startDate))
		        	offset = tz.getDSTSavings();
		        else
		        	offset = 0;
		        
		        result2.startDate = new Date(result2.startDate.getTime() - tz.getRawOffset() - offset);
		        
		        
		        if (tz.useDaylightTime() && tz.inDaylightTime(result2.endDate))
		        	offset = tz.getDSTSavings();
		        else
		        	offset = 0;
		        
				result2.endDate = new Date(result2.endDate.getTime() - tz.getRawOffset() - offset);
			}
            boolean       hasReminders,
            		      hasAlarm      = cursors[0].getInt(cursors[0].getColumnIndex("hasAlarm")) != 0;

            setAttendeeDataExist(cursors[0], result2);


			// Recurring events, those with an rrule, use their own _id as recurrence id; all
			// others use 0.
			int  recurrenceID = cursors[0].getString(cursors[0].getColumnIndex("rrule"))!=null ?
                    cursors[0].getInt(cursors[0].getColumnIndex("_id")) : 0,
                    reminderEventId;

			if(recurrenceID > Integer.MAX_VALUE)
				throw new Exception("Recurrence ID id must be less or equal " + Integer.MAX_VALUE);

			// Reminders are read only when the event has an alarm and a reminder cursor exists.
			hasReminders = hasAlarm && cursors[1] != null;
			// When the same event id comes twice in a row, the reminder cursor moves back by the
			// counted steps so the same reminders are read again. The count resets once that move
			// succeeds.
			if(hasReminders && localID == lastEventId)
			{
				hasReminders = cursors[1].move(-lastReminderCursorIndex);
				if(hasReminders )
				{
					lastReminderCursorIndex = 0;
				}
			}
			// A merge-style walk: rows with a lower event_id are skipped, a higher one ends the
			// loop and leaves the cursor there for the next event, and matching rows become
			// reminders.
			while (hasReminders)
			{
				reminderEventId = cursors[1].getInt(cursors[1].getColumnIndex("event_id"));
				if(reminderEventId > localID)
					break;
				else if(reminderEventId < localID)
				{
					hasReminders = cursors[1].moveToNext();
					continue;
				}
				try
				{
					// The provider method number is turned into a key through the inverse map. A
					// failure on one reminder is logged and the walk goes on.
					result2.setReminderTime(reminderPrefsInverseMap.get(
												cursors[1].getInt(cursors[1].getColumnIndex("method"))
										   ),
											"RRT",
											cursors[1].getInt(cursors[1].getColumnIndex("minutes")));
				} catch(Exception e)
				{
					BackupLog.log(Level.SEVERE, DbManagment.class, "fillVItemMeetingBody", "Unable to set reminder upon vMeeting\n" + result2, e);
				}
                if(hasReminders = cursors[1].moveToNext())
                {
                    if(lastEventId != localID && lastEventId != -1)
                        lastReminderCursorIndex++;
                }
			}
			try {
									
				if (result2.hasAttendeeData)
                    fillAttendeeData(cursors[2], result2, localID);
				
			} catch (Exception e)
			{
				BackupLog.log(Level.SEVERE, "Unable to retrieve attendee information: "+result2+"\n"
						   + "Cursor: " + cursors[2] + "\n"
						   + "CurosorSize: " + (cursors[2]!=null ? cursors[2].getCount() : "NULL"), e );
			}
			// Recorded so that the next call can spot a repeated event.
			lastEventId = localID;
            // The cast comes before the shift because shifting an int by 32 leaves it unchanged.
            // Example: recurring event 7 gives (7 << 32) | 7, and processVItem_Meeting reads the
            // event id back from the high half.
            long resultId = (long) localID << 32;
            resultId      = resultId | recurrenceID;
			return new VItem(result2,
						              resultId
					                 );
		}  catch (Exception e)
		{
			BackupLog.log(Level.SEVERE, DbManagment.class, "fillVItemMeetingBody", "VMeeting creation error\n", e);
		}

		return Monitor.damagedVItem;
	}

	protected abstract void fillAttendeeData(Cursor cursor, Meeting result2, int localID);

	/**
	 * The four file types share processFileVItem; any other type not listed here throws
	 * UnsupportedOperationException.
	 */
	public boolean processVItem(ContentResolver cr, VItem vItem) throws VItemException 
	{
		switch(vItem.getContentType())
		{
			case Contact    :   return processContactVItem(cr, vItem);
			case Meeting    :   return processVItem_Meeting(cr, vItem);
			case SMS        :   return processVItem_SMS(cr, vItem);
			case Audio_File :
			case Image_File :
			case Video_File :
			case File       :   return processFileVItem(cr, vItem);
			default         : throw new UnsupportedOperationException(DBconstans.class.getCanonicalName()+" meanwhile supports only Contact and File Content types");
		}
	}

	/**
	 * Deletes through the folder URI plus the id. If that throws, it tries again on the generic
	 * sms URI with the same id. Returns the row count reported by the provider.
	 */
	protected int deleteSMS (ContentResolver cr, long id, long tid, String uriString) throws Exception
	{
		int res;
		try
		{
			Uri msgUri = Uri.parse(uriString+"/"+ id);
			res = cr.delete(msgUri, null, null);
		}
		catch(Exception e)
		{
			res = cr.delete(Uri.parse("content://sms/"+id), null, null);
		}
		return res;
	}

	protected boolean processVItem_SMS (ContentResolver cr, VItem vItem) throws VItemException
	{
        Exception error = null;
        int       code  = 0;
		VItem.SMS message = (VItem.SMS)vItem.getBodyToken();
		long    tid               = message.getThreadID();
		int updateFlag = message.getMessageFlags();
		long	smsID;
		// With packing on, the low 32 bits are the message id and the high 32 bits the thread id;
		// 12884901893 gives message 5 and thread 3.
		if(GProp.platformConfig.isToUseThreadIDWithSMSID())
		{
			smsID = vItem.getLocalID() & 0xFFFFFFFFL;
		}
		else
		{
			smsID = vItem.getLocalID();
		}
		
		try
		{
			// Delete removes the message and returns. Update deletes, then leaves the switch to
			// insert the new copy. Insert goes straight to the insert, and any other action does
			// nothing and reports success.
			switch(vItem.getActionType())
			{
				case Delete :
				{
					deleteSMS (cr,  smsID, GProp.platformConfig.isToUseThreadIDWithSMSID() ? ((vItem.getLocalID() & 0xFFFFFFFF00000000L) >>> 32) : tid, message.getConFolder().uri);
					return true;
				}
				case Update :
				{
					deleteSMS (cr,  smsID, GProp.platformConfig.isToUseThreadIDWithSMSID() ? ((vItem.getLocalID() & 0xFFFFFFFF00000000L) >>> 32) : tid, message.getConFolder().uri);
					break;
				}
				case Insert :
					break;
				default :
					return true;
			}

			// code records how far the method got, for the log line: 0 during delete, 1 during
			// insert and thread lookup, 2 afterwards.
			code = 1;
			// The new message id is the last path segment of the URI returned by the platform
			// insert.
			smsID = Long.parseLong(GProp.platformConfig.addMessageToUri
		            (cr, //ContentResolver
		              Uri.parse(message.getConFolder().uri),
		              message.getAddress(),
		              ValidateValueData(message.getBodyText()),
		              ValidateValueData(message.getSubtitle()), //may be an empty string
		              message.getDate(),
		              (updateFlag & (MessageFlag.Read.bitWise)) == (MessageFlag.Read.bitWise),
		              (updateFlag & (MessageFlag.NotifyDelivery.bitWise)) == (MessageFlag.NotifyDelivery.bitWise),
		              tid
			            ).getLastPathSegment());

			if(GProp.platformConfig.isToUseThreadIDWithSMSID()) {
				Cursor threadIDCursor = null;
				// Looks up the thread the provider assigned and packs it into the high 32 bits, as
				// fillVItemSMSBody does. A failed lookup keeps the message's own thread id.
				try {
					threadIDCursor = Telephony.Sms.query(cr,
							new String[] {"thread_id"},
							"_id = '" + smsID + "'",
							"_id");
					if(threadIDCursor!=null && threadIDCursor.moveToFirst()) {
						tid = threadIDCursor.getLong(0);
					}
				} catch(Exception sqe) {
					// a failed lookup keeps the thread id of the message
				} finally {
					if(threadIDCursor!=null) threadIDCursor.close();
				}
				smsID |= (tid << 32);
			}
			code = 2;
			vItem.setLocalID(smsID);
			return true;
		} catch(Exception e)
		{
			error = e;
		}
        BackupLog.log(Level.SEVERE, DbManagment.class, "processVItem_SMS",
                "Unable to inject SMS into DB (line:" + code + ")\n" +error, error);
        return false;
	}
	
	/**
	 * Example: unsupported ids 3 and 5 give "(calendar_id <> 3 AND calendar_id <> 5)". Returns
	 * null when there are none, and callers then add no clause.
	 */
	protected String composeCalendarIdsQuery(){
		ArrayList<String> unSupportedCalendarIds = getUnSupportedCalendarIds();
		if (unSupportedCalendarIds == null	|| unSupportedCalendarIds.size() == 0)
			return null;
		
		StringBuilder sb = new StringBuilder("(");
		for (String id : unSupportedCalendarIds) {
			if(sb.length() > 1)
				sb.append(" AND ");
			sb.append("calendar_id");
			sb.append(" <> ");
			sb.append(id);
		}
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Returns an array of four; slot 3 stays null, and the caller owns and must close the cursors.
	 * Events are kept only when dtstart > dateFrom and dtend < dateTo, both strict.
	 */
	public Cursor[] getCalendarCursors (ContentResolver cr, long dateFrom, long dateTo)
	{
		Cursor[]                cursors = new Cursor[4];
		String[]                meetingsProjection = DbManagment.meetingsProjection;
		// On Motorola_XT910 the deleted column is fetched and rows marked deleted are filtered out
		// below.
		if (GProp.platformConfig instanceof Motorola_XT910)
		{
			final int baseLength = meetingsProjection.length;
			String[] extendedProjection = new String[baseLength+1];
			System.arraycopy(meetingsProjection, 0, extendedProjection, 0, baseLength);
			extendedProjection[baseLength] = "deleted";
			meetingsProjection = extendedProjection;
		}
		String calendarIdsQuery = composeCalendarIdsQuery();
		// Limited to calendarID unless all calendars are in use, and unsupported calendars are
		// left out. Ordering by _id (then calendar_id) makes the event order follow the event_id
		// order of the reminder and attendee cursors that fillVItemMeetingBody walks in step.
		cursors[0]   =
				cr.query
					(
							CalendarContract.Events.CONTENT_URI,
							meetingsProjection,
							"dtstart" + " > " + dateFrom            + " AND " +
							"dtend"   + " < " + dateTo + (mIsWorkWithAllCalendars
                                    ? ""
                                    : " AND " + "calendar_id" + " = " + Integer.toString(
                                    getCalendarID())) +
                            (
                            GProp.platformConfig instanceof Motorola_XT910
							?
							" AND " + "deleted" + " = 0" : ""
							) + (
                            calendarIdsQuery == null
                                    ? ""
                                    : " AND " + calendarIdsQuery), null,
							"_id" + (mIsWorkWithAllCalendars ? "," + "calendar_id" : "") + " ASC");
		// Every reminder and attendee row, unfiltered and sorted by event_id.
		cursors[1] =
		cr.query
					(
					CalendarContract.Reminders.CONTENT_URI,
					null,
					null,
					null,
					"event_id" + " ASC"
					);
		cursors[2] = cr.query
								(
								CalendarContract.Attendees.CONTENT_URI,
								null,
								null,
								null,
								"event_id" + " ASC"
								);
		return 			cursors;
	}


    protected abstract ArrayList<String> getUnSupportedCalendarIds();

	protected abstract void setAttendeeDataExist(Cursor cursor, Meeting result2);

	protected abstract void setAttendeeDataExist(ContentValues values, Meeting result2);

	/**
	 * Builds a selection from the configured account name, account type and display name, each
	 * wrapped in single quotes. With neither account value set, it asks for calendars that have no
	 * sync account.
	 */
	protected int getCalendarID(ContentResolver resolver)
	{
	    if(mIsWorkWithAllCalendars){
	        return 1;
	    }
		StringBuilder query = new StringBuilder("");
		if(GProp.platformConfig.getCalendarAccountName() != null){
			query.append("_sync_account");
			query.append(" = '");
			query.append(GProp.platformConfig.getCalendarAccountName());
			query.append("'");
			if(GProp.platformConfig.getCalendarAccountType() != null){
				query.append(" AND ");
				query.append("_sync_account_type");
				query.append(" = '");
				query.append(GProp.platformConfig.getCalendarAccountType());
				query.append("'");
			}
		}else if(GProp.platformConfig.getCalendarAccountType() != null){
			query.append("_sync_account_type");
			query.append(" = '");
			query.append(GProp.platformConfig.getCalendarAccountType());
			query.append("'");
		}else{
			query.append("_sync_account");
			query.append(" IS NULL ");
		}
		if(GProp.platformConfig.getCalendarDisplayName() != null){
			query.append(" AND ");
			query.append("displayName");
			query.append(" = '");
			query.append(GProp.platformConfig.getCalendarDisplayName());
			query.append("'");
		}
		
		int calendarId = -1;
		
		ArrayList<String> unSupportedCalendarIds = getUnSupportedCalendarIds();
		
		Cursor cursor = null;
		try
		{
			if (Integer.parseInt(Build.VERSION.SDK) < 5)
				return calendarId=0; //disabled for platforms older then 2.0 Eclair
			// The first matching calendar in _id order that is not on the unsupported list is
			// returned.
			cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, new String[]{"_id", "_sync_account", "_sync_account_type", "displayName"}
					, query.toString(), null, "_id" + " ASC");
	
			while(cursor.moveToNext())
			{
				calendarId = cursor.getInt(0);
				if (unSupportedCalendarIds == null || ! unSupportedCalendarIds.contains(String.valueOf(calendarId)))
					return calendarId;
			}
			
			// Check if it is case of "Don't allow any calendar unless the default with account available"
			if (GProp.platformConfig.isToHideCalendarUntilThereAccount())
			{
				calendarId = -1;
			}
			else // Take the first supported calendar available
				calendarId = 0;
		} catch (SecurityException e)
		{
		    // Rethrown so that callers can mark the calendar state unavailable.
		    throw e;
		} catch (Exception e)
		{
        	// Any other error, a null cursor included, gives -1.
        	BackupLog.log(Level.SEVERE, DbManagment.class, "getCalendarID", "Unable to retrieve calendar ID", e);
        	calendarId = -1;
        	
        } finally
        {
        	if(cursor != null)
        		cursor.close();
        }
		
			
		return calendarId;
	}

	public abstract Cursor[] getContactCursor (ContentResolver cr, long localID);

    public abstract Cursor[] getContactCursors (ContentResolver cr);

    public abstract VItem updateVItemContactThumbHash (VItem vItem);

    public abstract VItem fillVItemContactBody (Cursor[] cursors, boolean emptyImages) throws CursorIndexOutOfBoundsException;
	
	protected abstract boolean processContactVItem(ContentResolver cr, VItem vItem) throws VItemException;

	protected abstract void processAttendees(ContentResolver cr, Meeting vMeeting, int eventID) throws Exception;
	protected boolean processVItem_Meeting(ContentResolver cr, VItem vItem) throws VItemException
	{
		// A negative id means no calendar to write into, so nothing is changed.
		if(calendarID < 0)
		{
			BackupLog.log(Level.SEVERE, DbManagment.class, "processVItem_Meeting", "No compatible calendar to insert data, calendarID = " + calendarID);
			return false;
		}

		BackupLog.log(Level.INFO, DbManagment.class, "processVItem_Meeting", vItem.toString());
        Meeting    vMeeting    = (Meeting)vItem.getBodyToken();
		ContentValues values = new ContentValues(20);
        ActionType actionType = vItem.getActionType();
		long  vMSID          = vItem.getLocalID                  ();
		Uri	resultUri = null;
		try
		{
			// Example: a local id of (7 << 32) | 7 gives event 7.
			int eventID = (int) (vMSID >>> 32); // the upper 32 bits hold the Android event id
			// Updates and deletes first remove the event's reminders and attendees. For updates,
			// both are written again below from the meeting.
			if(actionType != ActionType.Insert)
            {
                try{
                    cr.delete(CalendarContract.Reminders.CONTENT_URI, "event_id" + " = " + eventID, null);
                    cr.delete(CalendarContract.Attendees.CONTENT_URI, "event_id" + " = " + eventID, null);
                } catch(Exception e) {
                    BackupLog.log(Level.SEVERE, DbManagment.class, "processVItem_Meeting", "Unable to delete url with event id: " + eventID);
                }
                if (actionType == ActionType.Delete)
                {
                    cr.delete(Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, Integer.toString(eventID)), null, null);
                    return true;
                }
            }

			values.put("calendar_id"     , (calendarID));
			values.put("title"            , (vMeeting.subject     != null ? ValidateValueData(vMeeting.subject   ) : "" ));
			values.put("eventLocation", (vMeeting.location        != null ? ValidateValueData(vMeeting.location   ) : "" ));
			values.put("description"     , (vMeeting.description != null ? ValidateValueData(vMeeting.description) : "" ));
			// For all-day events the raw zone offset is added, plus the DST savings when the
			// date is in daylight time. For a zone at +2h with 1h DST in summer that is +3h.
			values.put("dtstart"         , (vMeeting.isAllDayEvent
                    ? vMeeting.startDate.getTime() + TimeZone.getDefault().getRawOffset() + (TimeZone.getDefault().inDaylightTime(vMeeting.startDate) ? TimeZone.getDefault().getDSTSavings() : 0) : vMeeting.startDate.getTime()));
            values.put("dtend", (vMeeting.isAllDayEvent
                    ? vMeeting.endDate.getTime() + TimeZone.getDefault().getRawOffset() + (TimeZone.getDefault().inDaylightTime(vMeeting.endDate) ? TimeZone.getDefault().getDSTSavings() : 0) : vMeeting.endDate.getTime()));
            values.put("eventTimezone"  , TimeZone.getDefault().getID());
            values.put("allDay"         , (vMeeting.isAllDayEvent ? 1 : 0));
			values.put("hasAlarm"       , (vMeeting.hasReminders ()) ? 1 : 0 );
			
            setAttendeeDataExist(values, vMeeting);
            
			// An insert stores the new event id in the high 32 bits with a recurrence part of 0.
			if(actionType == ActionType.Insert)
			{
				resultUri      = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                eventID        = Integer.parseInt(resultUri.getLastPathSegment());
				vItem.setLocalID(Long.parseLong(resultUri.getLastPathSegment()) << 32);
			}
			else
			{
				Uri existingUri = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, Integer.toString(eventID));
				cr.update(existingUri, values, null, null);
				resultUri = existingUri;
			}

            BackupLog.log(Level.INFO, DbManagment.class, "processVItem_Meeting",
                    "Uri: " + resultUri);
            // Reminders attach to the id in the result URI, which is the new or the existing
            // event.
            int reminderEventID = Integer.parseInt(resultUri.getLastPathSegment());

			// Writes one reminder row for each key whose stored time is not -1, using the method
			// number mapped to that key.
			Iterator<String> iterator = reminderPrefsMap.keySet().iterator();
			while(iterator.hasNext())
			{
				String           key;
				ContentValues tmpValues = null;
				
				int tmpTime = vMeeting.getReminderTime(key = iterator.next(), "RRT");
				if(tmpTime != -1)
				try
					{
                    tmpValues = new ContentValues(3);

					tmpValues.put("event_id", reminderEventID);

					tmpValues.put("method", reminderPrefsMap.get(key));

					tmpValues.put("minutes", tmpTime);
												
					cr.insert(CalendarContract.Reminders.CONTENT_URI, tmpValues);
				} catch(Exception e)
				{
					BackupLog.log(Level.SEVERE, DbManagment.class, "processVItem_Meeting", "Unable to set reminder "+key+" of event: "+ vMeeting, e);
				}

			}

			// Attendees are written last, against the event id.
			processAttendees(cr, vMeeting, eventID);
			
		} catch(Exception e)
		{
            BackupLog.log(Level.SEVERE, DbManagment.class, "processVItem_Meeting", "Unable to add Meeting record to database ", e);
			return false;
		}
    return true;
	}
	
	protected boolean processFileVItem(ContentResolver cr, VItem vItem)
	{
	        // Handles only file types smaller than NetSettings.MAX_FILE_SIZE; anything else
	        // returns false.
	        if((vItem.getContentType().getBitWise() & ContentType.File.getBitWise()) != 0 &&
	           (((VItem.File)vItem.getBodyToken()).getSize() < NetSettings.MAX_FILE_SIZE))
        {
            VItem.File file = (VItem.File)vItem.getBodyToken();
            // Files under the SD card path or on removable storage go to the external media table;
            // all others go to the internal one.
            boolean onSdCard = file.getPath().startsWith(GProp.platformConfig.getSdCardPath()) || GProp.platformConfig.isPathOnExternalRemovableSD(file.getPath());
            Uri resultUri;
			switch (vItem.getContentType())
            {
                case Image_File: resultUri = onSdCard ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
										 : MediaStore.Images.Media.INTERNAL_CONTENT_URI; break;
				case Video_File: resultUri = onSdCard ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
										 : MediaStore.Video.Media.INTERNAL_CONTENT_URI; break;
				case Audio_File: resultUri = onSdCard ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
										 : MediaStore.Audio.Media.INTERNAL_CONTENT_URI; break;
                // The generic File type has no media table here and returns false.
                default: return false;
            }

			{
                android.content.ContentValues values = new android.content.ContentValues();
                
                File f = new File(vItem.getFileID());
                if(vItem.getActionType() == ActionType.Delete)
                {
	                // Delete matches by absolute path and reports whether any row was removed.
	                Integer res = cr.delete(resultUri, MediaStore.MediaColumns.DATA+" = ?", new String[] {f.getAbsolutePath()});

					return res != 0;
                }
                else
                {
                	Cursor test = null;
                	//Check for file existence in content db
                    ActionType action = vItem.getActionType();
                    // An Insert for a path already in the media table becomes an Update, so no
                    // duplicate row is made. A failed check leaves it as Insert.
                    if(action == ActionType.Insert)
                    {
		                try {
			                test = cr.query(resultUri, new String[] {MediaStore.MediaColumns.DATA},MediaStore.MediaColumns.DATA+"=?", new String[] {f.getAbsolutePath()}, null);
			                if(test.getCount() > 0)
			                {
			                	action = ActionType.Update;
			                }
		                } catch(Exception e)
		                {
		                	e.getMessage();
		                } finally {
			                if(test != null)
				                test.close();
		                }	
	                }

                    values.put(MediaStore.MediaColumns.DATA,      f.getAbsolutePath()                                                );
                    values.put(MediaStore.MediaColumns.MIME_TYPE, file.getMimeType      ().toString()                                                     );
                    values.put(MediaStore.MediaColumns.SIZE,      file.getSize                                                                  ());
                    values.put(MediaStore.MediaColumns.TITLE,     f.getName(        ));

                    if(action == ActionType.Insert)
                    {
                        // DATE_ADDED takes the file's last-modified date. For JPEG images on
                        // Sony_Xperia_Z, the orientation is read from the file itself.
                        values.put(MediaStore.MediaColumns.DATE_ADDED, file.getLastModifiedDate());
	                    if(GProp.platformConfig instanceof Sony_Xperia_Z && vItem.getContentType() == ContentType.Image_File &&
	                       (file.getMimeType() == MimeType.i_jpeg || file.getMimeType() == MimeType.i_jpg))
	                    values.put(MediaStore.Images.ImageColumns.ORIENTATION, Utils.getRotationFromJPEGOrientation(f.getAbsolutePath(), 0));

                        Uri tmpUri = cr.insert(resultUri, values);

	                    // On a null URI the failure is logged and the local id stays as it was;
	                    // otherwise the local id becomes the new row id.
	                    if(tmpUri == null)
	                    {	                                                            
	                    	BackupLog.log(Level.SEVERE, "Insert failure tmpUri == null");
	                    }
	                    else
	                    vItem.setLocalID(Integer.parseInt(tmpUri.getLastPathSegment()));

	                    // The scan broadcast needs the static context that getInstance sets, and
	                    // it is skipped when that is null.
	                    if(context != null)
	                    context.sendBroadcast(
		                    new android.content.Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + f.getAbsolutePath()))
                    	);
                    }
                    else if(action == ActionType.Update)
                    cr.update(resultUri, values, MediaStore.MediaColumns.DATA+"=?", new String[] {f.getAbsolutePath()});
                }
                return true;
            }
		}
	    return false;
	}

	/**
	 * Works on a copy of the record; for outgoing records the checked value is also written back
	 * to the original.
	 */
	public static VRecord validateVRecord(final VRecord vRecord, boolean isOutgoing) throws InvalidPropertiesFormatException
	{
		VRecord res = new VRecord(vRecord.getField(),vRecord.getAttribute(),vRecord.getValue());
		Field_3 field = (Field_3) res.getField();
		String fieldAsToken = null;
		boolean tested = false;
		switch(field.getField())
		{
			case 1: // phone number
			{
				// Keeps digits and * + p w P W # only; "+1 (23) 45-6" becomes "+123456".
				fieldAsToken = res.getValue().toString().replaceAll("[^*+pwPW#\\d]", "").trim();
		        if(! fieldAsToken.matches("[*+pwPW#\\d]*"))  fieldAsToken = "";
		        tested = true;
			}break;
			case 34: // date valued fields
			case 54:
			case 203: {
				tested = true;
				try
				{
					// Outgoing dates go through the platform's outgoing conversion and then the
					// VItem format. Incoming dates are parsed from the VItem format and then
					// converted for the platform.
					if(isOutgoing)
						fieldAsToken = VItem.VItemDateFormat.format(GProp.platformConfig.processOutDate(res.getValue().toString()));
					else
						fieldAsToken = GProp.platformConfig.processInDate(VItem.VItemDateFormat.parse(res.getValue().toString()));
				} catch(Exception e)
				{
					BackupLog.log(Level.WARNING, DbManagment.class, "validateVrecord", "Unable to convert from VItem Date type into platform date type", e);
					// On failure fieldAsToken stays null, so the check below throws. For incoming
					// text that the platform formatter also cannot parse, the throw happens here,
					// with the ParseException as its cause.
					if(! isOutgoing)
					{
						final String cellValue = res.getValue().toString();
						try
						{
							GProp.platformConfig.getDateFormatter().parse(cellValue);
						} catch(ParseException pe)
						{
							throw new InvalidPropertiesFormatException(pe);
						}
					}
				}
			}
		}
		if(tested)
		{
			if(fieldAsToken == null || res.getValue().equals(""))
			{
				throw new InvalidPropertiesFormatException("["+fieldAsToken+"] Does not match the format of: " + vRecord);
			}
			res.setValue(new BaseValue(fieldAsToken));
		}
		if(isOutgoing)
			vRecord.setValue(res.getValue());
		return res;
	}
    
    /**
     * Removes carriage returns, so "a\r\nb" becomes "a\nb"; null passes through as null.
     */
    public static String ValidateValueData(String value)
    {
        return value == null ? null : value.replace("\r", "");
    }
    
	public static void scanMediaPaths(Context context, String[][] dirs)
	{
		if(dirs == null) return;
		Vector<File>  arr = new Vector<File>();
		
		for(String[] dirNames : dirs)
			if(dirNames != null)
			for(String dirName : dirNames)
			{
				arr.add(new File(dirName));
			}
		// After sorting, a folder comes right before the folders nested in it: "/sdcard" then
		// "/sdcard/DCIM" keeps only "/sdcard". After a removal, i-- compares the next entry
		// against the same kept folder.
		Collections.sort(arr);
		
		// drop paths nested in the preceding path, they are covered by its scan
		for(int i=1 ; i<arr.size();i++)
			if(arr.get(i).getAbsolutePath().startsWith(arr.get(i-1).getAbsolutePath()))
				arr.remove(i--);
		File[] tmp = new File[arr.size()];
		if(arr.size() > 0)
			scanMediaPaths(context, arr.toArray(tmp));
	}

	/**
	 * Skips null, missing, hidden or unreadable folders and scans the contents of the rest
	 * recursively.
	 */
	public static void scanMediaPaths(Context context, File[] dirs)
	{
		for(File dir : dirs)
		{
			if(dir != null)
			{
				if(! dir.exists() || dir.isHidden() || ! dir.canRead())
				{
					BackupLog.log(Level.WARNING, DbManagment.class, "scanMediaPaths", "Scan media path failed: " + dir);
					continue;
				}
				scanMediaRecurrence(null,context,dir.listFiles());
			}
		}
	}
	
	/**
	 * Sends a scan broadcast for each visible file with a known media extension and goes down into
	 * subfolders. A null listing from listFiles ends that branch.
	 */
	private static void scanMediaRecurrence(
			 MediaScannerConnection conn,
			 android.content.Context context,
			 File[] arr)
	{
		File file;
		if(arr == null) return;
		for(File f : arr)
		{
			file = f;
			if (file != null)
			{
				if (file.exists() && file.isFile() && (!file.isHidden()) && !file.isDirectory() && MimeType.isValidExtension(file.getAbsolutePath()))
				{
					context.sendBroadcast(
							new android.content.Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
									Uri.parse("file://" + file.getAbsolutePath())));
				} else if (file.isDirectory())
				{
					// recursive scanning
					scanMediaRecurrence(conn, context, file.listFiles());
				} else
					BackupLog.log(Level.WARNING, DBconstans.class, "scanMediaRecurrence", "Unable to scan: " + file);
			}
		}
	}

	private static boolean fileScanned = false; 

	/**
	 * Only address records (field 20) are ordered among themselves, by attribute & mask: 32769
	 * against 65538 gives 1 - 2 < 0, so type 1 sorts first. Address against non-address returns
	 * plus or minus orgTypeOffset, which puts non-address records last when otherFieldsAtEnd is
	 * set. Two non-address records compare equal and, since Collections.sort is stable, keep their
	 * order. The scratch fields are per comparator, so one instance must not be shared between
	 * threads.
	 */
	protected static Comparator<VRecord> typeMaskSorter(final int mask, final boolean otherFieldsAtEnd)
	{
		return new Comparator<VRecord>()
				{
					private int attr1, attr2,field1,field2;
					public int compare(VRecord vRecord, VRecord vRecord1)
					{
						field1 = ((Field_3)vRecord.getField()).getField();
						field2 = ((Field_3)vRecord1.getField()).getField();
						if(field1 != 20 && field2 != 20) return 0;
						if(field1 != 20) return ((otherFieldsAtEnd ? orgTypeOffset : -orgTypeOffset));
						if(field2 != 20) return ((otherFieldsAtEnd ?  -orgTypeOffset : orgTypeOffset));
						attr1 = ((Attribute_3)vRecord.getAttribute()).getAttribute();
						attr2 = ((Attribute_3)vRecord1.getAttribute()).getAttribute();
						return (attr1 & mask) -
						       (attr2 & mask);
					}
				};
	}

	/**
	 * Returns one packed string per address type, keyed by attribute & typeMask. Sorting brings
	 * the address records first, grouped by type; a first record that is not an address means none
	 * exist, and the map comes back empty.
	 */
	public static HashMap<Integer,String> composeAddressStrings (Contact vContact)
	{
		StringBuilder   arrayValue             = new StringBuilder();
		final HashMap<Integer, String> result  = new HashMap<Integer, String>();
		Field[]         attrFields ;
		boolean         hasAttribs             = false;
		if(vContact.isEmpty()) return result;
		try {
			Collections.sort(vContact,
			typeMaskSorter(typeMask,true)); //sort the vContact fields to
		}
		catch(Exception e)                       //make sure we can distinguish different address fields.
		{
			String vc = vContact.toString();
			BackupLog.log(Level.SEVERE, DbManagment.class, "composeAddressStrings", "Sorting contact error:\n"+vc, e);
		}
		VRecord tmpRecord          = vContact.get(0);
		int     field, attribute;
		field  = ((Field_3)tmpRecord.getField()).getField();
		attribute  = ((Attribute_3)(tmpRecord.getAttribute())).getAttribute();
		if(field  != 20)
			return result; //do not process the vContact if first record is not of type Address
		int lastAttribute = attribute;
		// The iterator starts again at index 0, so the first record is handled inside the loop as
		// well.
		Iterator<VRecord> iterator = vContact.iterator();
		while(iterator.hasNext() && field == 20)
		{
			tmpRecord     = iterator.next();
			field           = ((Field_3)tmpRecord.getField()).getField();
			if(20 != field) break; //justr in case someone disturbed the pattern...
			lastAttribute = ((Attribute_3)(tmpRecord.getAttribute())).getAttribute();
			// When the type changes, the finished string is stored under the previous type and a
			// new one begins.
			if((lastAttribute & typeMask)!=(attribute & typeMask))
			{
				result.put(attribute & typeMask, arrayValue.toString());
				arrayValue = new StringBuilder();
				attribute     = lastAttribute;
			}
			// Each public field of Attributes whose int value shares bits with the record's bits
			// above the type mask adds "<field name>=<value>;". A record that matches no field
			// adds its bare value.
			attrFields    = Attributes.class.getFields();
			hasAttribs    = false;
			for(Field tmp : attrFields)
				try {
					if((tmp.getInt(null) & lastAttribute & (~typeMask))!=0)
					{
						arrayValue.append(tmp.getName()).append(ASSIGNMET_MARK).append(((BaseValue)tmpRecord.getValue()).getToken()).append(RECORD_SEPARATOR);
						hasAttribs = true;
					}
				} catch(IllegalAccessException e) {}
			if(! hasAttribs)
				arrayValue.append(((BaseValue)tmpRecord.getValue()).getToken());
		}
		// The last group is stored after the loop ends.
		if(arrayValue.length() > 0)
		result.put(lastAttribute & typeMask, arrayValue.toString());
		return result;
	}

	/**
	 * The inverse of composeAddressStrings. Each "<name>=<value>" part, separated by ";", whose
	 * name is a public field of Attributes becomes an address record with attribute type | field
	 * value.
	 */
	public static Vector<VRecord> parseAddressString(final int addrType, String addr)
	{
		Vector<VRecord> result = new Vector<VRecord>();
		int             i  =0, j, k;
		final int       type = addrType & typeMask;
		boolean         found;
		Field[]         fields;
		String          fieldName;
		while ((j = addr.indexOf(ASSIGNMET_MARK, i)) != -1)
		{
			fieldName = addr.substring(i, j);
			k         = addr.indexOf(RECORD_SEPARATOR, i);
			if(k == -1) k = addr.length();
			fields    = Attributes.class.getFields();
			found     = false;
			for(Field  field : fields)
				if(field.getName().equals(fieldName))
					try
					{
						result.add(new VRecord(new Field_3(20),
						new Attribute_3(type|field.getInt(null)),
						new BaseValue( addr.substring(addr.indexOf(ASSIGNMET_MARK, i) + 1, k))));
						found = true;
						break;
					} catch(Exception e)
					{
						found = false;
					}
			// One unknown name throws away every part parsed so far.
			if(! found)
			{
				result.clear();
				break;
			}
			i = k + 1;
		}
		// With nothing parsed, the whole text becomes a single record of the bare type. Example:
		// type 2 with "Main St" has no "=", so the result is one record with attribute 2 and value
		// "Main St".
		if(result.size()==0)result.add(new VRecord(new Field_3(20),new Attribute_3(type), new BaseValue(addr)));
		return result;
	}

	//Self test area

	public static void main(String[] args)
	{
		// Self test: builds a contact with one company record and eighteen address records spread
		// over types 1, 2 and 8, then shuffles it many times.
		Contact vcont = new Contact(-1,Field_3.class,Attribute_3.class,BaseValue.class);
		vcont.add(new VRecord(new Field_3(50), new Attribute_3(1), new BaseValue("Some Company")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(32769), new BaseValue("City.H")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(524289), new BaseValue("PoBox.H")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(4097), new BaseValue("Country.H")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(131073), new BaseValue("Pcode.H")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(16385), new BaseValue("Region.H")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(65537), new BaseValue("Street.H")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(32770), new BaseValue("City.W")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(524290), new BaseValue("PoBox.W")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(4098), new BaseValue("Country.W")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(131074), new BaseValue("Pcode.W")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(16386), new BaseValue("Region.W")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(65538), new BaseValue("Street.W")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(32776), new BaseValue("City.O")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(524296), new BaseValue("PoBox.O")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(4104), new BaseValue("Country.O")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(131080), new BaseValue("Pcode.O")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(16392), new BaseValue("Region.O")));
		vcont.add(new VRecord(new Field_3(20), new Attribute_3(65544), new BaseValue("Street.O")));
		for(int i=0; i < 100; i++)
		{
		Collections.sort(vcont, new Comparator()
				{
					Random rand = new Random(System.currentTimeMillis());
					public int compare(Object o, Object o1)
					{
						return rand.nextInt();
					}
				});
		}

		try
		{
			// When parsing succeeds, the contact from vItemString replaces the one built by hand.
			// The loop then prints each composed address string next to the records parsed back
			// from it.
			vcont = (Contact)VItemCollection.parse(Field_3.class,Attribute_3.class,BaseValue.class,
					vItemString,0,null).get(0).getBodyToken();
		} catch (VItemException e)
		{
			e.printStackTrace();
		}
		for(Map.Entry entry: composeAddressStrings(vcont).entrySet())
		{
			System.out.println("Composed: " + entry);
			System.out.println("Parsed: " + parseAddressString((Integer) entry.getKey(),(String) entry.getValue()));
		}
	}
}
