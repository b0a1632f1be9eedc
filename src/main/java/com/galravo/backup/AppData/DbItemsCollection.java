/*
 * Holds DbItem records in a Vector sorted by one field at a time, so lookups can use binary
 * search. Each finder and ordered insert first re-sorts the whole vector when the current
 * comparator uses another field. It then searches or inserts with that same comparator, so any of
 * these calls may reorder elements. The other ordered mutators re-sort after each change so that
 * later searches still hold.
 */
package com.galravo.backup.AppData;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.logging.Level;

public class DbItemsCollection extends Vector<DbItem>{
	
	public static enum FIELD {	REMOTE_ID, LOCAL_ID, LOCAL_FID, 
								HASH,ACTION,SYNCED};	
	
	/**
	 * Ids and hash compare as unsigned 64-bit values, action compares by enum ordinal, and
	 * unsynced items sort before synced ones.
	 */
	protected class  DBcomperator implements Comparator<DbItem>{
		private int direction = 0;
		private FIELD field = FIELD.REMOTE_ID;
		private boolean ignoreCase = false;
		 
		public DBcomperator(FIELD field, int direction, boolean ignoreCase){
			this.field = field;
			this.direction = direction;
			this.ignoreCase = ignoreCase;
		}
		
		public DBcomperator(FIELD field, int direction){
			this(field, direction, false);
		}
		
		@Override
		public int compare(DbItem item1 , DbItem item2) {
			int ret = 0;
			
			switch (field) {
			case LOCAL_FID:
				String s1 = item1.getFilePath();
				String s2 = item2.getFilePath();
				ret = (ignoreCase) ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
				break;
			case REMOTE_ID:
				ret = DbItemsCollection.compareUnsignedLongs(
						item1.remoteID, item2.remoteID);
				break;
			case LOCAL_ID:
				ret = compareUnsignedLongs(item1.localID,item2.localID);
				break;
			case HASH:
				ret = compareUnsignedLongs(item1.hash,item2.hash);
				break;
			case ACTION:
				ret = item1.action.ordinal() - item2.action.ordinal();
				break;
			case SYNCED:
				if (item1.synced == item2.synced) {
					ret = 0;
				}else{
					ret = (item1.synced) ? 1 : -1;
				}
					
			}
			// Only DESCENDING reverses the result; any other direction sorts ascending.
			return (direction==DESCENDING) ? -1*ret : ret;
		}
		
	    public boolean isStates(FIELD f,int d){
	    	return (f == field && d == direction);
	    }
	}
	
	/**
	 * This is the order the vector is currently in; searches must use this same comparator to give
	 * valid results.
	 */
	private DBcomperator lastComparator = new DBcomperator(FIELD.REMOTE_ID, ACCENDING);
	
	public static final int ACCENDING = 0;
	public static final int DESCENDING = 1;
	public String table_Name;
	public int tableID;
	
	public DbItemsCollection(String table_Name, int tableID){
		super();
		this.table_Name = table_Name;
		this.tableID = tableID;
	}
	
	
	public DbItem findByLocalID(long localID){
		// Only the field is checked, so an existing descending order is kept and searched with its
		// own descending comparator.
		if (lastComparator.field != FIELD.LOCAL_ID) {
			lastComparator = new DBcomperator(FIELD.LOCAL_ID, ACCENDING);
			Collections.sort(this, lastComparator);
		}
		
		// The probe item carries only the searched key; its other values are placeholders that the
		// comparator never reads.
		int p = Collections.binarySearch(this, 
				new DbItem(localID, -1L, -1L, DBconstans.ActionType.Selected, false), 
				lastComparator);
		if (p >= 0 && p<this.size()) {
			return this.elementAt(p);
		}else{
			return null;
		}
	}
	
	public DbItem findByFileID(String fid){
		if (lastComparator.field != FIELD.LOCAL_FID) {
			lastComparator = new DBcomperator(FIELD.LOCAL_FID, ACCENDING);
			Collections.sort(this, lastComparator);
		}
		
		int p = Collections.binarySearch(this, 
				new DbItem(fid, -1L, -1L, DBconstans.ActionType.Selected, false), 
				lastComparator);
		
		if (p >= 0 && p<this.size()) {
			return this.elementAt(p);
		}else{
			return null;
		}
	}
	
	public DbItem findByRemoteID(long remoteID){
		if (lastComparator.field != FIELD.REMOTE_ID) {
			lastComparator = new DBcomperator(FIELD.REMOTE_ID, ACCENDING);
			Collections.sort(this, lastComparator);
		}
		
		int p = Collections.binarySearch(this, 
				new DbItem(-1L, remoteID, -1L, DBconstans.ActionType.Selected,false),
				lastComparator);
		if (p >= 0 && p<this.size()) {
			return this.elementAt(p);
		}else{
			return null;
		}
	}
	
	
	public void addElementAndOrder(DbItem e){
		addAndOrder(e);
	}
	
	/**
	 * Items with a non-empty file path are ordered by file path and the rest by local id, keeping
	 * the current direction; an equal key is rejected with false.
	 */
	public boolean addAndOrder(DbItem e){
		if (e.getFilePath().compareTo("") != 0){
			if (lastComparator.field != FIELD.LOCAL_FID) {
				lastComparator = new DBcomperator(FIELD.LOCAL_FID, 
						lastComparator.direction);
				Collections.sort(this, lastComparator);
			}
		}	
		else if (e.getFilePath().compareTo("") == 0){ 
			if (lastComparator.field != FIELD.LOCAL_ID) {
				lastComparator = new DBcomperator(FIELD.LOCAL_ID, 
						lastComparator.direction);
				Collections.sort(this, lastComparator);
			}	
		}
		
		int p = Collections.binarySearch(this, e, lastComparator);
		if (p >= 0) {
			//file with id of (fid) or localId = localID
			//is already inserted.
			BackupLog.log(Level.SEVERE, "Statement of index always < 0 has failed.");
			return false;
		}
		// When the key is absent, binarySearch returns -(insertion point)-1, so p = -3 inserts at
		// index 2 and the order is kept.
		super.insertElementAt(e,(-p) -1);
		return true;
	}
		
	
	/**
	 * The index only places the element before the full re-sort moves it to its sorted position.
	 */
	public void insertElementAtAndOrder(DbItem element,int p){
		super.insertElementAt(element, p);
		Collections.sort(this, lastComparator);
	}
	
	public void addAndOrder(int index, DbItem element){
		super.add(index, element);
		Collections.sort(this, lastComparator);
	}
	
	/**
	 * The vector is re-sorted only when the replaced element was non-null.
	 */
	public DbItem setAndOrder(int index, DbItem element){
		DbItem e = super.set(index, element);
		if(e!=null){
			Collections.sort(this, lastComparator);
		}
		return e;
	}
	
	/**
	 * Returns false and leaves the order when field, direction and case setting already match;
	 * ignoreCase affects only the file path field.
	 */
	public boolean Sort(FIELD field, int direction ,boolean ignorCase){
		if (lastComparator.field == field && lastComparator.direction == direction
				&& lastComparator.ignoreCase == ignorCase){
			return false;
		}else{
			lastComparator = new DBcomperator(field, direction, ignorCase);
			Collections.sort(this, lastComparator);
		}
		return true;
	}
	
	public boolean addAllAndOrder(Collection<? extends DbItem> c){
		boolean success = super.addAll(c);
		if (success) {
			Collections.sort(this, lastComparator);
		}
		return success;
	}
	
	/**
	 * Bit 0 of cmp marks i1 as non-negative and bit 1 marks i2. When the signs match, the signed
	 * comparison equals the unsigned one; otherwise the negative value has its top bit set and is
	 * larger. For example, i1 = -1 and i2 = 5 give cmp = 2 and a result of 1.
	 */
	public static int compareUnsignedLongs(long i1, long i2){
		int ret = 0;
		int cmp = ((i1 >= 0) ? 1 : 0);
		if (i2 >= 0) cmp = cmp | 2;
		
		if (i1 == i2) {
			ret = 0;
		}else if (cmp == 3) {
			ret = (i1<=i2) ? -1 : 1;
		}else if(cmp == 0){
			ret = (i1 < i2) ? -1 : 1;
		}else if(cmp == 2){
			ret = 1;
		}else{
			ret = -1;
		}
		return ret;
	}
	
	
	public static void main(String[] args) {
		
	}
}
