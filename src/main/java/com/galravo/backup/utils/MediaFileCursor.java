/*
 * Builds an in-memory Android Cursor over files found by walking directories on disk, filtered by
 * hidden, read and write flags, by MIME type and by size. A static factory creates the cursor,
 * sets the filters, then runs query, which scans the paths into Row objects, sorts them by path
 * ignoring case, and merge-joins them with a MediaStore query sorted the same way to fill in _id
 * and date_added. The move methods keep rowIterator, currentRow and currentPosition in step, with
 * the iterator always just past the current row. The getters read currentRow by column index,
 * which follows the order of columnNames.
 */
package com.galravo.backup.utils;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans.MediaType;
import com.galravo.backup.AppData.DBconstans.MimeType;
import com.galravo.backup.AppLogic.GProp;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Level;

public class MediaFileCursor implements Cursor {
	
	/**
	 * The flags are bits tested against the result of composeMask; a file or directory is rejected
	 * when any bit set in the mask is also set in its own mask.
	 */
	public static final int FILTER_FLAG_NONE			= 0b00000000;	//none of the flags will be considered 
	public static final int FILTER_FLAG_HIDDEN			= 0b00000001;	
	public static final int FILTER_FLAG_UNWRITEABLE		= 0b00000010;
	public static final int FILTER_FLAG_UNREADABLE		= 0b00000100;
	public static final int FILTER_FLAG_ALL				= 0b11111111;	//all of the flags will be used for filtering
	
	/**
	 * The order of these names fixes the column indices used by Row, getType and the getters: _id
	 * is 0, _data is 1, date_added is 2, and so on.
	 */
	private static final String[] columnNames = { "_id", "_data", "date_added",
													"date_modified", "_display_name", "mime_type",
													"_size", "title" };	
	private ContentObserver contentObserver;
	private DataSetObserver dataSetObserver;
	
	private LinkedList<Row> rows;
	private ListIterator<Row> rowIterator;
	private Row currentRow;
	
	/**
	 * Bit masks built from the FILTER_FLAG values; 0 rejects nothing.
	 */
	private int filterDirMask = 0;
	private int filterFileMask = 0;
	/**
	 * A negative bound disables that side of the size check.
	 */
	private long minFileSize = -1;
	private long maxFileSize = -1;
	/**
	 * This is an exclusion list: a file whose MIME type appears here is rejected.
	 */
	private MimeType[] mimeTypeFilterArray;
	
	/**
	 * Used by listFiles in scanPath, so it decides both which files become rows and which
	 * directories are descended into.
	 */
	public FileFilter fileFilter = new FileFilter() {
		@Override
        public boolean accept(File pathname) {
			return isFileValidForProcessing(pathname) && isValidMimeType(pathname) && isValidSize(pathname);
        }

		// Anything that is neither a directory nor a regular file, or no longer exists, is
		// rejected before its mask is checked.
		private boolean isFileValidForProcessing(File pathname){
			if(pathname == null || !pathname.exists())					return false;
			if(pathname.isDirectory()){
				if((filterDirMask & MediaFileCursor.composeMask(pathname)) != 0)		return false;
			}else if(pathname.isFile()){
				if((filterFileMask & MediaFileCursor.composeMask(pathname)) != 0)	return false;
			}else	return false;
			return true;
		}
		// Directories always pass, so recursion is never blocked by MIME type; a file with no
		// extension or an unknown extension gets a null type and is rejected.
		private boolean isValidMimeType(File pathname){
			if(pathname == null)			return false;
			if(!pathname.isDirectory()){
				if(mediaType != null){
					MimeType mt = getMimeType(pathname.getName());
					if(mt == null)	return false;
					if(mimeTypeFilterArray != null)	for(MimeType _mt: mimeTypeFilterArray)	if(mt == _mt)	return false;
				}
			}
			return true;
		}
		// With the defaults min=1 and max=10485760, an empty file fails the lower bound and an 11
		// MiB file fails the upper one; each bound is inclusive.
		private boolean isValidSize(File pathname){
			if(pathname.isDirectory())														return true;
			if(minFileSize < 0 && maxFileSize < 0)												return true;
			long len = pathname.length();
			if(minFileSize < 0 && len > maxFileSize)											return false;
			if(maxFileSize < 0 && len < minFileSize)											return false;
			if(minFileSize >= 0 && maxFileSize >= 0 && !(len >= minFileSize && len <= maxFileSize))	return false;
			return true;
		}
	};
	/**
	 * Orders rows by column 1 (_data) ignoring case, with null paths last; syncWithDB relies on
	 * this order matching the database sort.
	 */
	private Comparator<Row> rowComparator = new Comparator<Row>(){
		private String s1;
		private String s2;

		@Override
		public int compare(Row item1, Row item2) {
			s1 = (String)item1.getItem(1);
			s2 = (String)item2.getItem(1);
			if(s1 == null && s2 == null)	return 0;
			if(s1 == null)					return 1;
			if(s2 == null)					return -1;
			return s1.compareToIgnoreCase(s2);
		}
	};
	private ContentResolver cResolver;
	private MediaType mediaType;
	private HashSet<PathString> paths;
	/**
	 * -1 means before the first row; rows.size() means after the last.
	 */
	private int currentPosition;
	/**
	 * Counts rows matched to a database entry in the last sync and is used only to log how many
	 * stayed unmatched.
	 */
	private int lastSyncCounter;
	
	private MediaFileCursor(ContentResolver cResolver, String[] paths, MediaType mediaType) {
		if(cResolver == null)												throw new NullPointerException("Content resolver must not be NULL");
		// Only the first entry is required to be non-null; later null entries are skipped by
		// populatePaths.
		if(paths == null || paths[0] == null)									throw new NullPointerException("Instantiation must contain at least one path");
		if(mediaType == null)												throw new NullPointerException("Media type of this cursor must be defined");
		
		currentPosition = -1;
		rows = new LinkedList<Row>();
		rowIterator = null;
		currentRow = null;
		
		lastSyncCounter = 0;
		
		this.cResolver = cResolver;
		populatePaths(paths);
		this.mediaType = mediaType;
	}
	
	public int getFilterDirMask() {	
		return filterDirMask;
	}
	public int getFilterFileMask() {	
		return filterFileMask;
	}
	
	public void setDirFilterMask(int filterDirMask) {
		this.filterDirMask = filterDirMask;
	}
	public void setFileFilterMask(int filterFileMask) {
		this.filterFileMask = filterFileMask;
	}
	
	public long getMinFileSize() {
		return minFileSize;
	}

	public long getMaxFileSize() {
		return maxFileSize;
	}

	/**
	 * The check only throws when both bounds are positive and inverted; a zero or negative bound
	 * is accepted because it turns that side off.
	 */
	public void setFileSizeBoundaries(long minSize, long maxSize) {
		if(minSize > 0 && maxSize > 0 && minSize > maxSize)	throw new IllegalArgumentException("Min file size ["+minSize+"] can't be lower then max file size ["+maxSize+"] or set negative in order to disable boundary filtering");
		this.minFileSize = minSize;
		this.maxFileSize = maxSize;
	}

	/**
	 * Example: a hidden file that can be read but not written yields 0b011 (HIDDEN | UNWRITEABLE).
	 */
	public static int composeMask(File pathname){
		int mask = 0; 
		
		mask |= 
				(pathname.isHidden()			? FILTER_FLAG_HIDDEN		: 0) | 
				(pathname.canWrite()			? 0							: FILTER_FLAG_UNWRITEABLE) |
				(pathname.canRead()				? 0 						: FILTER_FLAG_UNREADABLE);
		
		return mask;
	}
	
	private int scanFilePaths(){
		if(paths == null)		return -1;
		rows.clear();
		File iterationPath;
		for(PathString path: paths){
			iterationPath = new File(path.toString());
			scanPath(iterationPath);
		}
		// Reset to before the first row so a plain moveToNext after a scan returns row 0.
		rowIterator = rows.listIterator();
		currentPosition = -1;
		return rows.size();
	}
	
	private void scanPath(File path){
		if(path == null)		return;
		File[] traverse = path.listFiles(fileFilter);
		if(traverse == null)	return;
	    // Files are added in directory listing order; sorting happens later in query.
	    for(File file : traverse){
	    	if(file.isDirectory()){
				//stop descending once the scanned directory is the sd card root
				if(!path.getAbsolutePath().equalsIgnoreCase("/mnt/sdcard") && !path.getAbsolutePath().equalsIgnoreCase("/sdcard")	&& !(path.getAbsolutePath()+"/").equalsIgnoreCase(GProp.platformConfig.getSdCardPath()))	scanPath(file);
				else continue;	
			}else if(file.isFile()){
				Row r = new Row();
				// -1 and a null date_added are placeholders that stay in place unless syncWithDB
				// finds a matching MediaStore entry.
				r.setItem("_id", -1L);
				r.setItem("_data", file.getAbsolutePath());
				r.setItem("_display_name", file.getName());
   	        	r.setItem("date_added", null);
				r.setItem("date_modified", file.lastModified());
				// Stored as a MimeType object rather than a string, so getString returns its
				// toString form.
				r.setItem("mime_type", getMimeType(file.getName()));
				r.setItem("_size", file.length());
				r.setItem("title", file.getName());
				rows.add(r);
			}else	BackupLog.log(Level.SEVERE, "file: "+file.toURI()+" is probably a link");
	    }
	}
	
	private void syncWithDB(){
		// Returning on an empty list matters because the merge below calls fileIter.next()
		// unconditionally, which would throw on an empty list.
		if(paths == null || rows.size() == 0)		return;
		
		lastSyncCounter = 0;
		
		Uri uri = null;
		// Picks the external MediaStore table for the cursor's media type; any other type leaves
		// uri null and skips the sync.
		switch(mediaType){
			case image:
				uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;		break;
			case video:
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;		break;
			case audio:
				uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;		break;
		}
		if(uri == null)														return; 
		StringBuilder whereBuilder = new StringBuilder();
		Cursor dbCursor;
		String[] selectArgs = new String[paths.size()];
		int argIndex = 0;
		
		// Example: paths "/a/" and "/b/" give the selection "_data LIKE ? OR _data LIKE ?" with
		// arguments "/a/%" and "/b/%".
		for(PathString path: paths){
			BackupLog.log(Level.INFO, "path: "+path);
			if(whereBuilder.length() > 0)
				whereBuilder.append(" OR ");
			whereBuilder.append("_data LIKE ?");
			selectArgs[argIndex++] = path+"%";
		}
		String[] projection = {"_id", "_data", "date_added", "mime_type"};
		// Sorted ascending without regard to case so the database rows arrive in the same order as
		// the sorted file rows, allowing a single pass.
		dbCursor = cResolver.query(uri, projection, whereBuilder.toString(), selectArgs, "_data COLLATE NOCASE ASC");
		
		ListIterator<Row> fileIter = rows.listIterator();
		// Held in a one-element array so moveIters can replace the current file row for this
		// method.
		Row[] fileRow = new Row[1];
		fileRow[0] = fileIter.next();
		
		int comp;							//0 means strings have same characters.
		
		// Example: files [a, c] and database [a, b, c]; a matches, b is less than c so only the
		// database cursor advances, then c matches, leaving lastSyncCounter at 2.
		if(dbCursor != null && dbCursor.moveToFirst()){
			do{
				comp = dbCursor.getString(1).compareToIgnoreCase((String)fileRow[0].getItem(1));
				if(comp == 0){
					// Column 0 of the projection is _id and column 2 is date_added, matching the
					// Row indices.
					fileRow[0].setItem(0, dbCursor.getLong(0));
					fileRow[0].setItem(2, dbCursor.getLong(2));
					if(mediaType == null)	fileRow[0].setItem("mime_type", dbCursor.getString(3));
					lastSyncCounter++;
				}else{//probably paths are unequal
					BackupLog.log(Level.WARNING, "Paths are unequal: db: "+dbCursor.getString(1)+" row: "+fileRow[0].getItem(1));
				}
				if(!moveIters(comp, fileRow, fileIter, dbCursor))	break;
			}while(true);
			if(rows.size() > lastSyncCounter)
				BackupLog.log(Level.WARNING, "Unable to associate "+(rows.size()-lastSyncCounter)+" file items with db items");
		}
		if(dbCursor != null)	dbCursor.close();
	}
	
	private void query(){
		scanFilePaths();
		Collections.sort(rows, rowComparator);
		syncWithDB();
	}
	
	/**
	 * comp compares the database path to the file path: equal advances both sides, a positive
	 * value means this file has no database entry so only the file side advances, and a negative
	 * value advances only the database side. It returns false once either side runs out, which
	 * ends the merge.
	 */
	private boolean moveIters(int comp, Row[] fileRow, ListIterator<Row> fileIter, Cursor dbCursor){
		if(comp == 0){//equals
			if(fileIter.hasNext())	fileRow[0] = fileIter.next();
			else					fileRow[0] = null;
			if(fileRow[0] == null)	return false;
			if(!dbCursor.moveToNext())	return false;
		}else if(comp > 0){
			if(fileIter.hasNext())	fileRow[0] = fileIter.next();
			else					fileRow[0] = null;
			if(fileRow[0] == null)	return false;
		}else{
			if(!dbCursor.moveToNext())	return false;
		}
		return true;
	}
	
	/**
	 * Takes the text after the last dot; a name without a dot or ending in a dot gives null.
	 */
	public MimeType getMimeType(String fileName){
		if(fileName == null)		return null;
		int x = fileName.lastIndexOf(".");
		if(x != -1 && x != fileName.length()-1)	return MimeType.getMimeTypeByExtension(mediaType, fileName.substring(x+1)); 
		return null;
	}
	
	/**
	 * Because PathString compares paths ignoring case and adds a trailing slash, "/sdcard/DCIM"
	 * and "/SDCARD/dcim/" collapse into one entry.
	 */
	private void populatePaths(String[] pathStrings) {
		if(pathStrings == null)		paths = new HashSet<PathString>(0);
		paths = new HashSet<PathString>(pathStrings.length);
		for(String path: pathStrings){
			if(path == null)	continue;
			paths.add(new PathString(path));
		}
	}
	
	public static MediaFileCursor getMediaCursor(ContentResolver cResolver, String[] paths, MediaType mediaType){
		// Defaults to files of at least 1 byte and at most 10*1024*1024 = 10485760 bytes.
		return getMediaCursor(cResolver, paths, mediaType, 1, 10*1024*1024);
	}
	
	public static MediaFileCursor getMediaCursor(ContentResolver cResolver, String[] paths, MediaType mediaType, long minSize, long maxSize){
		// Excludes NOT_SUPPORTED types and skips directories that are hidden, unwritable or
		// unreadable, and files that are hidden or unreadable.
		return getMediaCursor(cResolver, paths, mediaType, new MimeType[]{MimeType.NOT_SUPPORTED}, MediaFileCursor.FILTER_FLAG_HIDDEN | MediaFileCursor.FILTER_FLAG_UNWRITEABLE | MediaFileCursor.FILTER_FLAG_UNREADABLE, MediaFileCursor.FILTER_FLAG_HIDDEN | MediaFileCursor.FILTER_FLAG_UNREADABLE, minSize, maxSize);
	}
	
	/**
	 * Filters must be set before query runs, since scanning reads them; a failed query is only
	 * logged, so the returned cursor may hold partial or no rows.
	 */
	public static MediaFileCursor getMediaCursor(ContentResolver cResolver, String[] paths, MediaType mediaType, MimeType[] mimeTypeFilterArray, int dirFilterMask, int fileFilterMask, long minSize, long maxSize){
		MediaFileCursor cursor = new MediaFileCursor(cResolver, paths, mediaType);
		cursor.mimeTypeFilterArray = mimeTypeFilterArray;
		cursor.setDirFilterMask(dirFilterMask);
		cursor.setFileFilterMask(fileFilterMask);
		cursor.setFileSizeBoundaries(minSize, maxSize);
		try{
			cursor.query();
		}catch(Exception e){
			BackupLog.log(Level.SEVERE, MediaFileCursor.class, "getMediaCursor", "Unable to compose a file cursor", e);
		}
		return cursor;
	}
	
	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public int getPosition() {
		return currentPosition;
	}

	@Override
	public boolean move(int offset) {
		try{
			// newPos is the index before the target row, so valid targets are 0 to size-1.
			// Example: position 2, offset 3, size 6 gives newPos 4, and listIterator(5).next()
			// makes row 5 current at position 5.
			int newPos = currentPosition + offset - 1;
			if(newPos < -1 || newPos > rows.size() - 2)	return false;
			ListIterator<Row> it;
			if(newPos < 0)		it = rows.listIterator();
			else				it = rows.listIterator(newPos + 1);
			rowIterator = it;
			currentRow = rowIterator.next();
			currentPosition = currentPosition + offset;
			return true;
		}catch(Exception e){
			BackupLog.log(Level.WARNING, "Unable to move to position: "+(currentPosition + offset), e);
			return false;
		}
	}

	@Override
	public boolean moveToPosition(int position) {
		// Uses the same index-before-target scheme as move, so valid positions are 0 to size-1.
		position--;
		if(position < -1)	return false;
		ListIterator<Row> it;
		try{
			if(position > rows.size() - 2)	return false;
			if(position < 0)		it = rows.listIterator();
			else					it = rows.listIterator(position + 1);
			rowIterator = it;
			currentRow = rowIterator.next();
			currentPosition = position + 1;
			return true;
		}catch(Exception e){
			BackupLog.log(Level.WARNING, "Unable to move to position: "+(position + 1), e);
		}
		return false;
	}

	@Override
	public boolean moveToFirst() {
		try{
			ListIterator<Row> it;
			it = rows.listIterator();
			rowIterator = it;
			// On an empty list next() throws NoSuchElementException, which is caught and turned
			// into false.
			currentRow = rowIterator.next();
			currentPosition = 0;
			return true;
		}catch(Exception e){
			BackupLog.log(Level.WARNING, "Unable to move to position: "+0, e);
		}
		return false;
	}

	@Override
	public boolean moveToLast() {
		try{
			// With one row newPos is -1, so the iterator starts at 0 and position becomes 0; with
			// no rows next() throws and false is returned.
			int newPos = rows.size() - 2;
			ListIterator<Row> it;
			if(newPos < 0)		it = rows.listIterator();
			else				it = rows.listIterator(newPos + 1);
			rowIterator = it;
			currentRow = rowIterator.next();
			currentPosition = newPos + 1;
			return true;
		}catch(Exception e){
			BackupLog.log(Level.WARNING, "Unable to move to position: "+(rows.size()-1), e);
			return false;
		}
	}

	@Override
	public boolean moveToNext() {
		try{
			if(rowIterator == null)	return false;
			// Running past the end still advances the position to rows.size(), which is what makes
			// isAfterLast true.
			if(!rowIterator.hasNext()){
				currentPosition = currentPosition+1;
				return false;
			}
			currentRow = rowIterator.next();
			currentPosition = currentPosition+1;
			return true;
		}catch(Exception e){
			BackupLog.log(Level.WARNING, "Unable to move to next: ", e);
			return false;
		}
	}

	@Override
	public boolean moveToPrevious() {
		try{
			if(currentPosition < 1)	return false;
			// Rebuilds the iterator at the previous index so that next() returns that row and
			// leaves the iterator just past it.
			rowIterator = rows.listIterator(currentPosition - 1);
			currentRow = rowIterator.next();
			currentPosition = currentPosition-1;
			return true;
		}catch(Exception e){
			BackupLog.log(Level.WARNING, "Unable to move to previouse: ", e);
			return false;
		}
	}

	@Override
	public boolean isFirst() {
		if(rowIterator == null)		return false;
		return currentPosition == 0;
	}

	@Override
	public boolean isLast() {
		if(rowIterator == null)		return false;
		// True whenever the iterator is exhausted, which includes the state after moveToNext has
		// run past the end.
		return !rowIterator.hasNext();
	}

	@Override
	public boolean isBeforeFirst() {
		return currentPosition == -1;
	}

	@Override
	public boolean isAfterLast() {
		return currentPosition == rows.size();
	}

	@Override
	public int getColumnIndex(String columnName) {
		int x;
		// Linear search over the eight names; an unknown name gives -1.
		for(x = 0; x < columnNames.length; x++){
			if(columnNames[x].equals(columnName))	return x;
		}
		return -1;
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		int i = getColumnIndex(columnName);
		if(i == -1)	throw new IllegalArgumentException("No such column: "+columnName);
		return i;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return (byte[])currentRow.getItem(columnIndex);
	}

	@Override
	public String getString(int columnIndex) {
		return currentRow.getItem(columnIndex) != null ? currentRow.getItem(columnIndex).toString() : null;
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		// The buffer's array is replaced with a new one rather than filled in place.
		char[] chars = currentRow.getItem(columnIndex).toString().toCharArray();
		if(buffer == null)	return;
		buffer.data = chars;
		buffer.sizeCopied = chars.length;
	}

	@Override
	public short getShort(int columnIndex) {
		return (Short) currentRow.getItem(columnIndex);
	}

	@Override
	public int getInt(int columnIndex) {
		return ((Number) currentRow.getItem(columnIndex)).intValue();
	}

	@Override
	public long getLong(int columnIndex) {
		// A direct cast to Long, so it suits only columns stored as Long values: _id,
		// date_modified, _size and a matched date_added.
		return (Long) currentRow.getItem(columnIndex);
	}

	@Override
	public float getFloat(int columnIndex) {
		return ((Number) currentRow.getItem(columnIndex)).floatValue();
	}

	@Override
	public double getDouble(int columnIndex) {
		return (Double) currentRow.getItem(columnIndex);
	}

	@Override
	public int getType(int columnIndex) {
		// Integer columns are _id, date_added, date_modified and _size; date_added may still hold
		// null when no database match was found.
		switch(columnIndex){
			case 0:					return Cursor.FIELD_TYPE_INTEGER;
			case 2: case 3:			return Cursor.FIELD_TYPE_INTEGER;
			case 6:					return Cursor.FIELD_TYPE_INTEGER;
			default:				return Cursor.FIELD_TYPE_STRING;
		}
	}

	@Override
	public boolean isNull(int columnIndex) {
		return currentRow.getItem(columnIndex) == null ? true : false;
	}

	@Override
	public boolean requery() {
		try{
			query();
			return true;
		}catch(Exception e){
			BackupLog.log(Level.SEVERE, "Requery operation had failed", e);
			return false;
		}
	}

	@Override
	public void close() {
		// After close, isClosed reports true and the getters and move methods have no rows to work
		// on.
		rows = null;
		rowIterator = null;
	}

	@Override
	public boolean isClosed() {
		return rows == null || rowIterator == null;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		// Only one observer of each kind is kept; registering replaces it, and unregistering
		// clears it whatever argument is passed.
		contentObserver = observer;
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		contentObserver = null;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObserver = observer;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObserver = null;
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {}

	@Override
	public Uri getNotificationUri() { return null; }

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}

	@Override
	public void setExtras(Bundle extras) {}

	@Override
	public Bundle getExtras() { return null; }

	@Override
	public Bundle respond(Bundle extras) { return null; }

	@Override
	public void deactivate() {}
	
	/**
	 * Holds one value per column, indexed in the order of columnNames.
	 */
	private static class Row{	
		private Object[] rowElements;
		
		/**
		 * Sentinel that marks a removed element; getItem(String) throws when it finds it, while
		 * getItem(int) returns it as is.
		 */
		private static final Object NULL = new Object();
		
		private Row(){
			rowElements = new Object[columnNames.length];
		}
		
		public Object getItem(int index){
			return rowElements[index];
		}
		
		/**
		 * Looks up the index by name and then reads the same slot that getItem(int) would.
		 */
		public Object getItem(String colName){
			for(int x = 0; x < columnNames.length; x++){
				if(colName.equals(columnNames[x])){
					if(rowElements[x] != NULL)	return rowElements[x];
					else throw new NullPointerException("Row element "+x+" had not been initialized");
				}
			}
			throw new IllegalArgumentException(colName+": No such column exist.");
		}
		
		public void setItem(int index, Object obj){
			rowElements[index] = obj;
		}
		
		public void setItem(String colName, Object obj){
			for(int x = 0; x < columnNames.length; x++){
				if(colName.equals(columnNames[x])){
					rowElements[x] = obj;
					return;
				}
			}
			throw new IllegalArgumentException(colName+": No such column exist.");
		}
		
		public void removeElement(int index){
			rowElements[index] = NULL;
		}
		
		public void removeElement(String colName){
			for(int x = 0; x < columnNames.length; x++){
				if(colName.equals(columnNames[x])){
					rowElements[x] = NULL;
				}
			}
			throw new IllegalArgumentException(colName+": No such column exist.");
		}
	}
	
	/**
	 * Normalizes each path to end in "/" so that a LIKE prefix such as "/a/%" cannot match "/ab/";
	 * a null or empty input stays "".
	 */
	private class PathString implements Comparable<PathString>{
		
		private String path = "";
		
		private PathString(String path){
			if(path != null && !"".equals(path))
				this.path = path.endsWith("/") ? path : path + "/";
		}
		
		@Override
		public String toString() {
			return path;
		}
		
		/**
		 * Lower-cased to stay consistent with the equals below, which ignores case, so the HashSet
		 * finds duplicates that differ only in case.
		 */
		@Override
		public int hashCode() {
			return path.toLowerCase().hashCode();
		}

		@Override
		public int compareTo(PathString other) {
			return this.path.compareToIgnoreCase(other.toString());
		}
		
		@Override
		public boolean equals(Object obj) {
			return path.equalsIgnoreCase(obj.toString());
		}
	}
	
	public static void main(String[] args) {}
}
