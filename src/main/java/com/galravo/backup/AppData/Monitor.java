/*
 * Detects what changed on the device since the last sync by merge-joining each content provider
 * cursor against a cached table of DbItems, with both walked in the same ascending key order
 * (local ID, or file path for media). moveIters advances one or both sides and puts the static
 * sentinel items in place when a side runs out. checkAction compares the two heads to classify
 * Insert, Update or Delete, and monitorNext gathers the classified VItems into a VItemCollection
 * filtered by the sync profile. The monitor entry points run contacts, SMS, meetings and media in
 * turn, sharing the current cursor, iterator, content type and statistics fields, so each scan
 * must be primed with moveIters before monitorNext is called. processDbItemCollectionChange and
 * removeDbItem later write sync results back to both the database and the in-memory collections.
 */
package com.galravo.backup.AppData;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateUtils;

import com.galravo.backup.AppData.DBconstans.ActionType;
import com.galravo.backup.AppData.DBconstans.BackupActionType;
import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppData.DBconstans.MediaType;
import com.galravo.backup.AppData.DBconstans.MimeType;
import com.galravo.backup.AppData.DbItemsCollection.FIELD;
import com.galravo.backup.AppData.Statistics.MonitorStat;
import com.galravo.backup.AppData.Statistics.StatCollection;
import com.galravo.backup.AppData.Statistics.Statistics;
import com.galravo.backup.AppData.Vitems.ISBuilderFill;
import com.galravo.backup.AppData.Vitems.VItem;
import com.galravo.backup.AppData.Vitems.VItemCollection;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.Protocol.SyncProfile.ProfileItem;
import com.galravo.backup.Protocol.SyncProfile.SyncProfile;
import com.galravo.backup.network.NetSettings;
import com.galravo.backup.utils.MediaFileCursor;
import com.galravo.backup.utils.Telephony;

import java.util.Collections;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;

public class Monitor {

	/**
	 * Shared marker compared by reference in monitorNext; when the cursor side yields this object
	 * it is logged and skipped without advancing the DB side.
	 */
	public static final VItem damagedVItem = new VItem(null, -1L);

	private static int supportedCalendarId = -1;
	private static VItem dummyVItem;
	private static DbItem dummyDBItem;
	/**
	 * Bit flags for moveIters; OR them together (value 3) to advance the cursor and the DB
	 * iterator in one call.
	 */
	private static final int ITERATE_CURSOR = 1;
	private static final int ITERATE_DB_ITEM = 2;

	public interface IMonitor {
		public void onMonitorStart(ContentType contentType);

		public void progressChanged(ContentType contentType);

		public void onMonitorEnd(ContentType contentType);
	}

	private Context context = GProp.APPLICATION_CONTEXT;

	/**
	 * Results of the last scan, each collection tagged with its content type; it accumulates
	 * across every content type of one run and is replaced at the start of monitor.
	 */
	public Vector<VItemCollection> vItemCollections = null;

	public final DbManagment dbManagment = GProp.dbManagment;
	public DbItemsCollection dBContactsItems;
	public DbItemsCollection dBsmsItems;
	public DbItemsCollection dBMeetingItems;
	/**
	 * Indexed 0 audio, 1 image, 2 video, the same order as contentTypes and mediaTypes.
	 */
	public DbItemsCollection[] dBFileItems = new DbItemsCollection[3];

	/**
	 * Current heads of the merge: the next device item and the next cached item; null means no
	 * iteration is in progress.
	 */
	private VItem tmpVItem;
	private DbItem tmpDBItem;

	private ProfileItem currentProfItem = null;
	public IMonitor monitorWatcher = null;
	/**
	 * Slot 0 is the main row cursor that drives iteration; the other slots, when present, hold
	 * auxiliary rows passed along to the DbManagment fill methods.
	 */
	private Cursor[] currentItemCursors = null;
	private boolean isScanning = false;
	private Uri currentUriRef = null;
	private ContentType currentContentType = null;
	private StatCollection<MonitorStat> mStats = null;
	private MonitorStat currentMStat = null;
	/**
	 * Aggregate File statistic, set only by monitorMedia; while it is non-null every counter and
	 * progress change is mirrored into it.
	 */
	private MonitorStat currentMediaFileStat = null;

	private Iterator<DbItem> currentDBIter = null;

	/**
	 * Window in epoch milliseconds from getMeetingInterval; cached meetings outside it are dropped
	 * from the table instead of being reported as deletes.
	 */
	private long meetingsSDate = 0;
	private long meetingsEDate = 0;

	/**
	 * Passed to the contact fill method; when true it also skips refreshing contact thumbnail
	 * hashes.
	 */
	private boolean isFastBackup = false;

	/**
	 * Volatile so stopMonitor can be called from another thread; moveIters and monitorNext poll it
	 * and end the scan early.
	 */
	private volatile boolean stop = false;

	// Sentinel items that sort after every real item and mark the end of an iteration
	static {
		// A run of 300 'z' characters serves as the sentinel file ID and path, so the
		// case-insensitive path comparison in checkAction places it after ordinary paths.
		char[] cStr = new char[300];
		for (int i = 0; i < 300; i++)
			cStr[i] = 'z';
		String maxStr = new String(cStr);
		dummyVItem = new VItem(null, ActionType.Selected, Long.MAX_VALUE,
				Long.MAX_VALUE);
		dummyVItem.setFileID(maxStr);

		// Takes the sentinel VItem's hash, so the two sentinels compare as equal hashes.
		dummyDBItem = new DbItem(Long.MAX_VALUE, Long.MAX_VALUE,
				dummyVItem.getHash(), ActionType.Selected, true);
		dummyDBItem.setFilePath(maxStr);
	}

	/**
	 * Always opens or creates the cached tables. The six in-memory collections are loaded only
	 * when isLoadEnabled is true; otherwise they stay null until reloadTables runs.
	 */
	public Monitor(Context context, boolean isLoadEnabled) {
		this.context = context;

		dbManagment.openOrCreateCachedTables();
		if (isLoadEnabled) {
			dBContactsItems = dbManagment
					.loadCachedTable(ContentType.Contact);
			dBsmsItems = dbManagment.loadCachedTable(ContentType.SMS);
			dBMeetingItems = dbManagment
					.loadCachedTable(ContentType.Meeting);

			dBFileItems[0] = dbManagment
					.loadCachedTable(ContentType.Audio_File);
			dBFileItems[1] = dbManagment
					.loadCachedTable(ContentType.Image_File);
			dBFileItems[2] = dbManagment
					.loadCachedTable(ContentType.Video_File);
		}

	}

	public Monitor(Context context) {
		this(context, true);
	}

	public Monitor(Context context, IMonitor monitorWatcher) {
		this(context, true);
		this.monitorWatcher = monitorWatcher;
	}

	public Monitor(Context context, boolean isLoadEnabled,
			IMonitor monitorWatcher) {
		this(context, isLoadEnabled);
		this.monitorWatcher = monitorWatcher;
	}

	/**
	 * Clears each old collection before replacing it with a fresh load. An exception is logged and
	 * stops the sequence, so the collections after the failing one keep their previous contents.
	 */
	public void reloadTables() {
		try {
			this.dbManagment.openOrCreateCachedTables();

			if (dBContactsItems != null) {
				dBContactsItems.clear();
			}
			dBContactsItems = this.dbManagment
					.loadCachedTable(ContentType.Contact);

			if (dBsmsItems != null) {
				dBsmsItems.clear();
			}
			dBsmsItems = this.dbManagment.loadCachedTable(ContentType.SMS);

			if (dBMeetingItems != null) {
				dBMeetingItems.clear();
			}
			dBMeetingItems = this.dbManagment
					.loadCachedTable(ContentType.Meeting);

			if (dBFileItems[0] != null) {
				dBFileItems[0].clear();
			}
			dBFileItems[0] = this.dbManagment
					.loadCachedTable(ContentType.Audio_File);

			if (dBFileItems[1] != null) {
				dBFileItems[1].clear();
			}
			dBFileItems[1] = this.dbManagment
					.loadCachedTable(ContentType.Image_File);

			if (dBFileItems[2] != null) {
				dBFileItems[2].clear();
			}
			dBFileItems[2] = this.dbManagment
					.loadCachedTable(ContentType.Video_File);
		} catch (Exception ex) {
			BackupLog.log(Level.SEVERE, "Failed to reload tables.", ex);
		}
	}

	/**
	 * Routes a synced VItem to the collection of its content type. Types without a cached
	 * collection are logged and raise UnsupportedOperationException.
	 */
	public void processDbItemCollectionChange(VItem changedItem,
			BackupActionType backupActionType, boolean restoreKeepLocal) {
		switch (changedItem.getContentType()) {
		case Contact:
			processDbItemCollectionChange(dBContactsItems, changedItem,
					backupActionType, restoreKeepLocal);
			break;
		case SMS:
			processDbItemCollectionChange(dBsmsItems, changedItem,
					backupActionType, restoreKeepLocal);
			break;
		case Meeting:
			processDbItemCollectionChange(dBMeetingItems, changedItem,
					backupActionType, restoreKeepLocal);
			break;
		case Audio_File:
			processDbItemCollectionChange(dBFileItems[0], changedItem,
					backupActionType, restoreKeepLocal);
			break;
		case Image_File:
			processDbItemCollectionChange(dBFileItems[1], changedItem,
					backupActionType, restoreKeepLocal);
			break;
		case Video_File:
			processDbItemCollectionChange(dBFileItems[2], changedItem,
					backupActionType, restoreKeepLocal);
			break;
		default:
			BackupLog.log(Level.SEVERE, "This vitem's mimeType is not suppoted"
					+ changedItem.toString());
			throw new UnsupportedOperationException(
					"This vitem's mimeType is not suppoted"
							+ changedItem.toString());
		}
	}

	/**
	 * Writes the outcome of one synced item back to both the database table and the cached
	 * collection, keeping the two in step.
	 */
	public void processDbItemCollectionChange(
			DbItemsCollection dbItemsCollection, VItem changedItem,
			BackupActionType backupActionType, boolean restoreKeepLocal) {
		DbItem relatedItem = null;
		DbItem restoreDuplicate = null;

		// Non-file content is matched by local ID, files by their path (file ID).
		if ((changedItem.getContentType().bitWise & ContentType.File.bitWise) == 0) {
			relatedItem = dbItemsCollection.findByLocalID(changedItem
					.getLocalID());
		} else {
			relatedItem = dbItemsCollection.findByFileID(changedItem
					.getFileID());
		}

		// Only an Insert may arrive without a cached counterpart; any other action on an unknown
		// item is logged and ignored.
		if (relatedItem == null
				&& changedItem.getActionType() != ActionType.Insert) {
			BackupLog.log(Level.SEVERE,
					"could not find DbItem within the cache");
			return;
		}

		// If operation performed as insert and item with same id or fid exists
		// just do update with changed record.
		if (relatedItem != null
				&& changedItem.getActionType() == ActionType.Insert)
			changedItem.setActionType(ActionType.Update);

		boolean itemSynced = false;
		switch (changedItem.getActionType()) {
		case Delete:
			// In a backup, or a restore that keeps local data, the cache entry is dropped only if
			// the database delete succeeded. In a plain restore the cached row is kept but marked
			// as an unsynced Delete.
			if (backupActionType == BackupActionType.Backup
					|| restoreKeepLocal) {
				if (dbManagment.deleteDbItem(changedItem)) {
					dbItemsCollection.remove(relatedItem);
				}
			} else if (backupActionType == BackupActionType.Restore) {
				relatedItem.setActionType(ActionType.Delete);
				relatedItem.setSynced(false);
				dbManagment.updateDbItem(changedItem.getContentType(),
						relatedItem);
			}
			break;
		case Update:
			// Copies the remote ID, the refreshed hash, the sync state, the file path and, for
			// meetings, the start and end dates into the cached record before persisting it.
			relatedItem.setRemoteID(changedItem.getRemoteID());

			changedItem = updateContactThumbHash(changedItem);
			relatedItem.setHash(changedItem.getHash());
			relatedItem.setActionType(ActionType.Update);
			relatedItem.setSynced(changedItem.isSynced());
			relatedItem.setFilePath(changedItem.getFileID());
			setDBDates(changedItem, relatedItem);

			dbManagment.updateDbItem(changedItem.getContentType(),
					relatedItem);

			// Removing by local ID and re-adding with addAndOrder keeps the collection in sorted
			// order, which the merge in monitorNext depends on.
			if (!dbItemsCollection.remove(dbItemsCollection
					.findByLocalID(relatedItem.getLocalID()))) {
				BackupLog.log(Level.WARNING,
						"Unable to remove dbitem by localID");
			}

			dbItemsCollection.addAndOrder(relatedItem);
			break;
		case Insert:
			// If operation is restore and record with same id exists
			// then just modify them adding as duplicate
			// in order remove later it.
			if (backupActionType == BackupActionType.Restore) {
				restoreDuplicate = findDBItemByRemoteID(
						changedItem.getContentType(),
						changedItem.getRemoteID());
			}

			// Items restored from the server are stored as synced even if the VItem says
			// otherwise.
			itemSynced = changedItem.isSynced()
					|| backupActionType == BackupActionType.Restore;
			changedItem.setSynced(itemSynced);

			if (backupActionType == BackupActionType.Restore) {
				changedItem = updateContactThumbHash(changedItem);
			}

			relatedItem = new DbItem(changedItem);
			if (dbManagment.insertDbItem(changedItem.getContentType(), relatedItem)) {
				// When the new record cannot join the collection the method returns early, and any
				// restore duplicate is left in place.
				if (!dbItemsCollection.addAndOrder(relatedItem)) {
					return;
				}

				// The older record with the same remote ID is removed only after the new one is
				// stored, so a failed insert leaves the existing row in place.
				if (restoreDuplicate != null) {
					if (dbManagment.deleteDbItem(changedItem.getContentType(), restoreDuplicate)) {
						dbItemsCollection.remove(restoreDuplicate);
					} else {
						BackupLog.log(
								Level.SEVERE,
								"Unable to remove duplicated dbItem record: ["
										+ restoreDuplicate.toString()
										+ "]");
					}
				}
			}
			break;
		}
	}

	/**
	 * Refreshes the hash of contact items through DbManagment so that thumbnail changes count; it
	 * is skipped in fast backup and for non-contact bodies.
	 */
	private VItem updateContactThumbHash(VItem changedItem) {
		if (!isFastBackup) {
			if (changedItem.getBodyToken() instanceof VItem.Contact) {
				changedItem = dbManagment
						.updateVItemContactThumbHash(changedItem);
			}
		}

		return changedItem;
	}

	/**
	 * Recomputes a contact's hash by re-reading its rows by local ID and rebuilding the body, but
	 * only when the contact's thumbnail is cached. A null item gives 0, and null cursors or an
	 * exception fall back to the hash it already had; all opened cursors are closed in finally.
	 */
	private long reevaluateVItemHash(VItem changedItem) {
		if (changedItem == null)
			return 0;

		if (changedItem.getContentType() == ContentType.Contact
				&& ((VItem.Contact) changedItem.getBodyToken())
						.isThumbNailCached()) {
			long updatedHash = changedItem.getHash();
			Cursor[] contactCursors = null;
			try {

				contactCursors = dbManagment.getContactCursor(context
						.getContentResolver(), changedItem.getLocalID());
				if (contactCursors == null)
					return updatedHash;

				// The fill method reads the current row, so each cursor is first placed on its
				// first row.
				for (Cursor c : contactCursors) {
					c.moveToFirst();
				}

				changedItem = dbManagment.fillVItemContactBody(contactCursors,
						false);
				updatedHash = changedItem.getHash();
			} catch (Exception e) {
				BackupLog.log(Level.WARNING, "Unable to reevaluate log");
			} finally {
				if (contactCursors != null)
					for (Cursor c : contactCursors)
						if (c != null)
							c.close();
			}

			return updatedHash;
		}

		return changedItem.getHash();
	}

	/**
	 * Copies meeting start and end times, as epoch milliseconds, into the DbItem and returns true;
	 * other bodies leave it untouched and return false.
	 */
	private boolean setDBDates(VItem changedItem, DbItem dbItem) {
		if (changedItem.getBodyToken() instanceof VItem.Meeting) {
			dbItem.setSDate(((VItem.Meeting) changedItem.getBodyToken()).startDate
					.getTime());
			dbItem.setEDate(((VItem.Meeting) changedItem.getBodyToken()).endDate
					.getTime());

			return true;
		}

		return false;
	}

	/**
	 * MMS, Task and Email throw RuntimeException; any other type without a collection returns
	 * null.
	 */
	public DbItem findDBItemByLocalID(ContentType contentType, int localID) {
		switch (contentType) {
		case Contact:
			return dBContactsItems.findByLocalID(localID);
		case SMS:
			return dBsmsItems.findByLocalID(localID);
		case MMS:
			throw new RuntimeException(contentType + " is not supported!");
		case Meeting:
			return dBMeetingItems.findByLocalID(localID);
		case Task:
			throw new RuntimeException(contentType + " is not supported!");
		case Email:
			throw new RuntimeException(contentType + " is not supported!");
		case Audio_File:
			return dBFileItems[0].findByLocalID(localID);
		case Image_File:
			return dBFileItems[1].findByLocalID(localID);
		case Video_File:
			return dBFileItems[2].findByLocalID(localID);
		default:
			return null;
		}
	}

	/**
	 * Only the three media types are searched by path; every other type returns null.
	 */
	public DbItem findDBItemByFileID(ContentType contentType, String fileID) {
		switch (contentType) {
		case Audio_File:
			return dBFileItems[0].findByFileID(fileID);
		case Image_File:
			return dBFileItems[1].findByFileID(fileID);
		case Video_File:
			return dBFileItems[2].findByFileID(fileID);
		default:
			return null;
		}
	}

	/**
	 * Same dispatch as findDBItemByLocalID, keyed by the server-side ID.
	 */
	public DbItem findDBItemByRemoteID(ContentType contentType, long remoteID) {
		switch (contentType) {
		case Contact:
			return dBContactsItems.findByRemoteID(remoteID);
		case SMS:
			return dBsmsItems.findByRemoteID(remoteID);
		case MMS:
			throw new RuntimeException(contentType + " is not supported!");
		case Meeting:
			return dBMeetingItems.findByRemoteID(remoteID);
		case Task:
			throw new RuntimeException(contentType + " is not supported!");
		case Email:
			throw new RuntimeException(contentType + " is not supported!");
		case Audio_File:
			return dBFileItems[0].findByRemoteID(remoteID);
		case Image_File:
			return dBFileItems[1].findByRemoteID(remoteID);
		case Video_File:
			return dBFileItems[2].findByRemoteID(remoteID);
		default:
			return null;
		}
	}

	/**
	 * MMS, Task and Email fall through to the final null, just like unknown types.
	 */
	public DbItemsCollection getDbItemCollection(ContentType contentType) {
		switch (contentType) {
		case Contact:
			return dBContactsItems;
		case SMS:
			return dBsmsItems;
		case MMS:
			break;
		case Meeting:
			return dBMeetingItems;
		case Task:
			break;
		case Email:
			break;
		case Audio_File:
			return dBFileItems[0];
		case Image_File:
			return dBFileItems[1];
		case Video_File:
			return dBFileItems[2];
		default:
			return null;
		}

		return null;
	}

	/**
	 * Returns the first collection tagged with forType, or null when none matches or no scan has
	 * run.
	 */
	public VItemCollection getVItemCollection(ContentType forType) {
		if (vItemCollections == null)
			return null;

		for (VItemCollection vic : vItemCollections) {
			if (vic.getCollectionPreferredType() == forType) {
				return vic;
			}
		}

		return null;
	}

	/**
	 * Sums the selected items over every collection; gives 0 before any scan.
	 */
	public int getTotalCollectionsSelected() {
		if (vItemCollections == null)
			return 0;

		int selCount = 0;
		for (VItemCollection vic : vItemCollections) {
			selCount += vic.getSelectedItemCount();
		}

		return selCount;
	}

	/**
	 * The database row is deleted first and the cache entry is removed only on success; an
	 * unsupported type throws only after its row was already deleted.
	 */
	public void removeDbItem(ContentType contentType, DbItem toRemoveDbItem) {
		if (dbManagment.deleteDbItem(contentType, toRemoveDbItem)) {
			switch (contentType) {
			case Contact:
				dBContactsItems.remove(toRemoveDbItem);
				break;
			case SMS:
				dBsmsItems.remove(toRemoveDbItem);
				break;
			case Meeting:
				dBMeetingItems.remove(toRemoveDbItem);
				break;
			case Audio_File:
				dBFileItems[0].remove(toRemoveDbItem);
				break;
			case Image_File:
				dBFileItems[1].remove(toRemoveDbItem);
				break;
			case Video_File:
				dBFileItems[2].remove(toRemoveDbItem);
				break;
			default:
				throw new UnsupportedOperationException(
						"removeDbItem cant on content Type" + contentType
								+ " is not supported");
			}
		}
	}

	/**
	 * Advances the cursor side, the DB side or both, as chosen by the ITERATE flags in i_n. On the
	 * cursor side a fill method returning null skips the row, and the loop keeps reading until it
	 * builds an item, the cursor ends or stop is set. An exhausted side gets its sentinel. Returns
	 * true while at least one side still holds a real item, so false means the merge is finished.
	 */
	private boolean moveIters(int i_n) {
		if ((i_n & ITERATE_CURSOR) == ITERATE_CURSOR) {
			tmpVItem = null;
			switch (currentContentType) {
			case Contact:
				while (!stop && tmpVItem == null
						&& currentItemCursors[0] != null
						&& currentItemCursors[0].moveToNext()) {
					tmpVItem = dbManagment.fillVItemContactBody(
							currentItemCursors, isFastBackup);
				}
				break;
			case SMS:
				while (!stop && tmpVItem == null
						&& currentItemCursors[0] != null
						&& currentItemCursors[0].moveToNext()) {
					tmpVItem = dbManagment.fillVItemSMSBody(currentItemCursors);
				}
				break;
			case Meeting:
				while (!stop && tmpVItem == null
						&& currentItemCursors[0] != null
						&& currentItemCursors[0].moveToNext()) {
					tmpVItem = dbManagment
							.fillVItemMeetingBody(currentItemCursors);
				}
				break;
			case Audio_File:
			case Image_File:
			case Video_File:
				while (!stop && tmpVItem == null
						&& currentItemCursors[0] != null
						&& currentItemCursors[0].moveToNext()) {
					tmpVItem = dbManagment.fillVItemFileBody(currentItemCursors,
							currentContentType);
				}
				break;
			default:
				break;
			}

			if (tmpVItem == null) {
				tmpVItem = dummyVItem;
			}
		}
		if ((i_n & ITERATE_DB_ITEM) == ITERATE_DB_ITEM) {
			tmpDBItem = null;
			// Example: with cached local IDs 3 and 7, successive DB advances yield 3, then 7, then
			// dummyDBItem on every later call.
			tmpDBItem = currentDBIter.hasNext() ? currentDBIter.next()
					: dummyDBItem;
		}

		return tmpDBItem != dummyDBItem || tmpVItem != dummyVItem;
	}

	/**
	 * Runs the merge from the already-primed heads until both sides reach their sentinels, so one
	 * call normally consumes the whole content type and the next call hits the completion check.
	 * With isFullCollection, unchanged items are included, profile selection is ignored for
	 * inserts and updates, deletes are not reported, and an empty collection is returned instead
	 * of null. Returns null when stop is set or checkAction yields an unexpected action.
	 */
	public VItemCollection monitorNext(ProfileItem selectBit,
			BackupActionType backupActionType, boolean isFullCollection) {
		VItemCollection retVal = new VItemCollection();
		Vector<DbItem> deleteRecords = new Vector<DbItem>();

		ActionType action = null;
		boolean canContinue = true;

		// current iteration is complete
		if (tmpDBItem == null
				|| tmpVItem == null
				|| (tmpDBItem == dummyDBItem && tmpVItem == dummyVItem))
			return (isFullCollection) ? retVal : null;

		// canContinue holds the result of the latest moveIters call.
		while (canContinue) {
			if (stop)
				return null;
			if (tmpVItem == damagedVItem) {
				BackupLog.log(Level.WARNING, "VItem is damaged: \n" + tmpVItem
						+ "\nPassing to next.\n");
				canContinue = moveIters(ITERATE_CURSOR);
				continue;
			}
			// Sentinels are exempt from the validity check because they carry no real content.
			if (tmpVItem != dummyVItem && !tmpVItem.IsValid()) {
				BackupLog.log(Level.WARNING, "VItem is damaged: \n" + tmpVItem
						+ "\nPassing to next.\n");
				canContinue = moveIters(ITERATE_CURSOR);
				continue;
			}
			// Both sides are sorted ascending, so the smaller head is the one missing on the other
			// side. Example: device IDs 5, 8 against cached 5, 6. The pair 5 and 5 gives Update
			// and advances both; 8 against 6 gives Delete for 6 and advances the DB side; then 8
			// against the DB sentinel gives Insert.
			action = checkAction(tmpVItem, tmpDBItem);

			// On API levels above JELLY_BEAN_MR2 a changed SMS is not updated in place: its cached
			// row is deleted, and it becomes an Insert in a backup or a Delete otherwise.
			if (action == ActionType.Update
					&& Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.JELLY_BEAN_MR2
					&& tmpVItem.getContentType() == ContentType.SMS
					&& !isEqualHash(tmpVItem, tmpDBItem)) {
				action = backupActionType == BackupActionType.Backup ? ActionType.Insert
						: ActionType.Delete;
				dbManagment.deleteDbItem(ContentType.SMS, tmpDBItem);
			}

			// Matching keys: progress counts one item, and the hash decides between changed and
			// unchanged.
			if (action == ActionType.Update) {
				addToCurrentProgress(ITERATE_CURSOR);
				if (!isEqualHash(tmpVItem, tmpDBItem)) {
					// hash not equal so shall update
					tmpVItem.setActionType(ActionType.Update);
					tmpVItem.setRemoteID(tmpDBItem.getRemoteID());
					// When updates are not selected, a changed media file can still be sent as an
					// Insert during a backup if inserts are selected; other unselected updates are
					// left out of the result.
					if (!selectBit.isItemStateOn(ActionType.Update)
							&& !isFullCollection) {
						if (selectBit.isItemStateOn(ActionType.Insert)
								&& backupActionType == BackupActionType.Backup
								&& (tmpVItem.getContentType().bitWise & ContentType.File.bitWise) != 0) {
							tmpVItem.setActionType(ActionType.Insert);
							retVal.add(tmpVItem);
							currentMStat.insertCounter++;
							if (currentMediaFileStat != null)
								currentMediaFileStat.insertCounter++;

							tmpVItem.setSynced(false);
						}
					} else {
						retVal.add(tmpVItem);
						currentMStat.updateCounter++;
						if (currentMediaFileStat != null)
							currentMediaFileStat.updateCounter++;

						tmpVItem.setSynced(false);
					}
				} else {
					// Unchanged items are marked synced and returned only in a full collection.
					currentMStat.unchangedCounter++;
					if (currentMediaFileStat != null)
						currentMediaFileStat.unchangedCounter++;
					tmpVItem.setSynced(true);
					if (isFullCollection) {
						retVal.add(tmpVItem);
					}
				}

				// The match consumed both sides, so both advance.
				canContinue = moveIters(ITERATE_CURSOR | ITERATE_DB_ITEM);

			} else if (action == ActionType.Delete) {
				// A cached meeting outside the current date window is not a device deletion. It is
				// deleted from the table and removed from dBMeetingItems after the loop, so the
				// collection is not changed while currentDBIter walks it.
				if (currentContentType == ContentType.Meeting
						&& !tmpDBItem.isInInterval(meetingsSDate, meetingsEDate)) {
					if (dbManagment.deleteDbItem(currentContentType,
							tmpDBItem)) {
						deleteRecords.add(tmpDBItem);
					}
				} else if (selectBit.isItemStateOn(ActionType.Delete)
						&& !isFullCollection) {
					// A missing file whose path lies on a removable SD card that is not mounted is
					// not reported, since its absence comes from the card being unmounted.
					if ((tmpVItem.getContentType().getBitWise() & ContentType.File
							.getBitWise()) != 0) {
						if (GProp.platformConfig
								.isPathOnExternalRemovableSD(tmpDBItem
										.getFilePath())
								&& !GProp.platformConfig
										.isExternalRemovableSDMounted()) {
							BackupLog
									.log(
											Level.SEVERE,
											"Delete of file ["
													+ tmpDBItem.getFilePath()
													+ "] will be ignored cause ext unmounted.");
						} else {
							// The delete item carries a dummy clone of the current device item's
							// body plus the cached IDs and path, since no device row exists for
							// it.
							retVal.add(new VItem(tmpVItem.getBodyToken()
									.cloneDummy(), tmpVItem.getContentType(),
									ActionType.Delete, tmpDBItem.getLocalID(),
									tmpDBItem.getRemoteID(), tmpDBItem
											.getFilePath()));

							currentMStat.deleteCounter++;
							if (currentMediaFileStat != null)
								currentMediaFileStat.deleteCounter++;
						}
					} else {
						retVal.add(new VItem(tmpVItem.getBodyToken()
								.cloneDummy(), tmpVItem.getContentType(),
								ActionType.Delete, tmpDBItem.getLocalID(),
								tmpDBItem.getRemoteID(), tmpDBItem
										.getFilePath()));

						currentMStat.deleteCounter++;
						if (currentMediaFileStat != null)
							currentMediaFileStat.deleteCounter++;
					}
				}

				// Only the DB side advances; the same device item is compared again against the
				// next cached item.
				canContinue = moveIters(ITERATE_DB_ITEM);
			} else if (action == ActionType.Insert) {
				// A device item with no cached counterpart; only the cursor side advances.
				addToCurrentProgress(ITERATE_CURSOR);
				tmpVItem.setActionType(ActionType.Insert);

				if (selectBit.isItemStateOn(ActionType.Insert)
						|| isFullCollection) {
					retVal.add(tmpVItem);
					currentMStat.insertCounter++;
					if (currentMediaFileStat != null)
						currentMediaFileStat.insertCounter++;
				}

				canContinue = moveIters(ITERATE_CURSOR);
			} else {
				BackupLog.log(Level.SEVERE, "Action type [" + action
						+ "] does not suitable for this operation");
				return null;
			}
		}// while

		// The list is empty for every type other than Meeting.
		dBMeetingItems.removeAll(deleteRecords);

		if (isFullCollection) {
			return retVal;
		}

		// Partial results are ordered by ISBuilderFill.SizeComparator; an empty result becomes
		// null, which ends the caller's loop.
		if (retVal.size() > 0) {
			Collections.sort(retVal, ISBuilderFill.SizeComparator);
			return retVal;
		}

		return null;
	}

	/**
	 * Both paths reduce to plain hash equality, for files and for other content alike.
	 */
	private boolean isEqualHash(VItem itemToUpdate, DbItem dbItem) {

		// two items are file type
		if ((itemToUpdate.getContentType().bitWise & ContentType.File.bitWise) != 0) {
			return itemToUpdate.getHash() == dbItem.getHash();
		}

		if (itemToUpdate.getHash() == dbItem.getHash()) {
			return true;
		}

		return false;
	}

	/**
	 * Adds countItersArg to the current type's progress and to the aggregate file stat, then
	 * notifies the watcher. Callers pass ITERATE_CURSOR, so each call adds 1.
	 */
	private void addToCurrentProgress(int countItersArg) {
		currentMStat.addProgressItemCount(countItersArg);
		if (currentMediaFileStat != null)
			currentMediaFileStat.addProgressItemCount(countItersArg);
		if (monitorWatcher != null)
			monitorWatcher.progressChanged(currentContentType);

	}

	/**
	 * Non-file types compare local IDs numerically; files compare the file ID against the cached
	 * path, ignoring case. Equal keys mean Update, a larger device key means the cached item is
	 * gone (Delete), and a smaller device key means a new item (Insert). Selected is returned only
	 * when the device sentinel is the smaller key.
	 */
	private static ActionType checkAction(VItem itemToCheck, DbItem dbItem) {
		if ((itemToCheck.getContentType().getBitWise() & ContentType.File
				.getBitWise()) == 0) {
			if (itemToCheck.getLocalID() == dbItem.getLocalID()) {
				return ActionType.Update;
			} else if (itemToCheck.getLocalID() > dbItem.getLocalID()) {
				return ActionType.Delete;
			} else if (itemToCheck != dummyVItem)
				return ActionType.Insert;

			return ActionType.Selected;
		}
		if (itemToCheck.getFileID().compareToIgnoreCase(dbItem.getFilePath()) == 0) {
			return ActionType.Update;
		} else if (itemToCheck.getFileID().compareToIgnoreCase(
				dbItem.getFilePath()) > 0) {
			return ActionType.Delete;
		} else if (itemToCheck != dummyVItem)
			return ActionType.Insert;

		return ActionType.Selected;
	}

	/**
	 * Closes every cursor and clears the merge heads, so a later monitorNext returns at once; the
	 * cursor array itself stays assigned.
	 */
	private void disConnect() {
		try {
			if (currentItemCursors != null) {
				for (Cursor cursor : currentItemCursors) {
					if (cursor != null)
						cursor.close();
				}
			}
		} catch (Exception e) {
			BackupLog.log(Level.WARNING,
					"currentItemCursor could not be closed", e);
		}

		tmpDBItem = null;
		tmpVItem = null;
		currentUriRef = null;
	}

	/**
	 * Unlike disConnect, this drops the array reference but leaves the merge heads untouched.
	 */
	private void closeCurrentCursors() {
		if (currentItemCursors != null) {
			for (Cursor cursor : currentItemCursors) {
				if (cursor != null)
					cursor.close();
			}
		}
		currentItemCursors = null;
	}

	/**
	 * Gives the row count of the main cursor, or -1 when there is none or it cannot be read.
	 */
	public int countItemCursor() {
		int retVal = -1;
		try {
			retVal = currentItemCursors[0].getCount();
		} catch (Exception e) {
			BackupLog.log(Level.WARNING,
					"Unable to retrieve count of currentItemCursor within monitor");
		}

		return retVal;
	}

	/**
	 * Scans contacts, SMS, meetings and media in that order and skips the remaining types once
	 * stop is set; the result is true if any type produced changes. Statistics timestamps bracket
	 * the run, and cursors are released in finally. stop is cleared at the end so the next run is
	 * not cancelled at once.
	 */
	public boolean monitor(IMonitor monitorWatcherArg,
			BackupActionType backupActionType, SyncProfile syncProfile,
			boolean isFastBackup) {
		this.isFastBackup = isFastBackup;
		this.vItemCollections = new Vector<VItemCollection>();
		this.mStats = GProp.statistics.getStatCollection(MonitorStat.class);

		this.monitorWatcher = monitorWatcherArg;
		this.mStats.operationStartTime = System.currentTimeMillis();
		stop = false;
		boolean retVal = false;

		try {
			retVal |= monitorContacts(backupActionType, syncProfile);
			if (!stop) {
				retVal |= monitorSMS(backupActionType, syncProfile);
			}
			if (!stop) {
				retVal |= monitorMeetings(backupActionType, syncProfile);
			}
			if (!stop) {
				retVal |= monitorMedia(backupActionType, syncProfile);
			}
		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, "Failed to monitor content.", e);
		} finally {
			disConnect();
		}

		mStats.operationEndTime = System.currentTimeMillis();
		stop = false;
		return retVal;
	}

	/**
	 * Returns false when the profile entry for this type is not valid for sync. Otherwise it sets
	 * the sentinel token, the current type, a fresh four-slot cursor array and the type's
	 * statistic.
	 */
	private boolean prepareForMonitor(ContentType contentType,
			BackupActionType backupActionType, SyncProfile syncProfile) {
		currentProfItem = syncProfile.getProfileItem(contentType,
				backupActionType);
		if (!currentProfItem.isValidForSync())
			return false;

		dummyVItem.setDummyToken(contentType);
		currentContentType = contentType;
		currentItemCursors = new Cursor[4];
		currentMStat = mStats.getStat(contentType);
		return true;
	}

	/**
	 * Primes both heads, then collects collections until monitorNext returns null. The emptiness
	 * check counts the collections of every type gathered so far in this run, and onMonitorEnd is
	 * called here only in that empty case.
	 */
	private boolean runMonitor(BackupActionType backupActionType) {
		if (!moveIters(ITERATE_CURSOR | ITERATE_DB_ITEM)) {
			closeCurrentCursors();
			return false;
		}

		VItemCollection vic = null;
		while ((vic = monitorNext(currentProfItem, backupActionType, false)) != null) {
			vic.setCollectionPreferredType(currentContentType);
			vItemCollections.add(vic);
		}
		closeCurrentCursors();
		if (vItemCollections.size() == 0) {
			if (monitorWatcher != null)
				monitorWatcher.onMonitorEnd(currentContentType);

			return false;
		}

		return true;
	}

	/**
	 * Runs the same merge as runMonitor, inlined with contact cursors; cached contacts are sorted
	 * by local ID to match the device rows. onMonitorEnd fires on the success, empty and failure
	 * paths, but not when priming finds nothing.
	 */
	public boolean monitorContacts(BackupActionType backupActionType,
			SyncProfile syncProfile) {
		ProfileItem curBit = syncProfile.getProfileItem(ContentType.Contact,
				backupActionType);
		if (!curBit.isValidForSync())
			return false;

		ContentResolver cr = context.getContentResolver();
		// Delete items clone the current device item's body, which is the sentinel once the device
		// side is exhausted, so the sentinel gets a contact body here.
		dummyVItem.setBodyToken(new VItem.Contact(-1L));
		currentContentType = ContentType.Contact;
		currentItemCursors = null;
		currentMStat = mStats.getStat(ContentType.Contact);

		try {
			currentItemCursors = dbManagment.getContactCursors(cr);
			dBContactsItems.Sort(FIELD.LOCAL_ID, 0, false);
			currentDBIter = dBContactsItems.iterator();

			currentMStat.setTotalItemsCount(currentItemCursors[0].getCount());

			if (monitorWatcher != null)
				monitorWatcher.onMonitorStart(currentContentType);

			// Auxiliary cursors are placed on their first row; empty ones are closed and set to
			// null.
			for (int i = 1; i < currentItemCursors.length; i++) {
				if (currentItemCursors[i] != null && !currentItemCursors[i]
						.moveToFirst()) {
					currentItemCursors[i].close();
					currentItemCursors[i] = null;
				}
			}

			if (!moveIters(ITERATE_CURSOR | ITERATE_DB_ITEM)) {
				closeCurrentCursors();
				return false;
			}

			VItemCollection vic;
			while ((vic = monitorNext(curBit, backupActionType, false)) != null) {
				vic.setCollectionPreferredType(ContentType.Contact);
				vItemCollections.add(vic);
			}

			closeCurrentCursors();
			if (vItemCollections.size() == 0) {
				if (monitorWatcher != null)
					monitorWatcher.onMonitorEnd(currentContentType);

				return false;
			}
		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, "Unable to monitor contacts", e);
			closeCurrentCursors();
			if (monitorWatcher != null)
				monitorWatcher.onMonitorEnd(currentContentType);

			return false;
		}

		if (monitorWatcher != null)
			monitorWatcher.onMonitorEnd(currentContentType);

		return true;
	}

	/**
	 * Runs the same merge for SMS, read ordered by _id, with rows first grouped by thread_id when
	 * the platform config asks for it; cached SMS are sorted by local ID.
	 */
	public boolean monitorSMS(BackupActionType backupActionType,
			SyncProfile syncProfile) {
		ProfileItem curBit = syncProfile.getProfileItem(ContentType.SMS,
				backupActionType);
		if (!curBit.isValidForSync())
			return false;

		ContentResolver cr = context.getContentResolver();
		dummyVItem.setBodyToken(new VItem.SMS());
		currentContentType = ContentType.SMS;
		currentItemCursors = new Cursor[4];
		currentMStat = mStats.getStat(ContentType.SMS);

		try {
			// Only received and sent messages
			currentItemCursors[0] = cr.query(Telephony.Sms.CONTENT_URI, null,
					"type = 1 OR type = 2", null,
					(GProp.platformConfig.isToUseThreadIDWithSMSID() ? "thread_id ASC, "
							: "")
							+ "_id ASC");

			dBsmsItems.Sort(FIELD.LOCAL_ID, 0, false);
			currentDBIter = dBsmsItems.iterator();

			currentMStat.setTotalItemsCount(currentItemCursors[0].getCount());

			// When neither side has an item the method returns false without calling onMonitorEnd.
			if (!moveIters(ITERATE_CURSOR | ITERATE_DB_ITEM))
				return false;

			VItemCollection vic;
			while ((vic = monitorNext(curBit, backupActionType, false)) != null) {
				vic.setCollectionPreferredType(ContentType.SMS);
				vItemCollections.add(vic);
			}

			closeCurrentCursors();
			if (vItemCollections.size() == 0) {
				if (monitorWatcher != null)
					monitorWatcher.onMonitorEnd(currentContentType);

				return false;
			}
		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, "Unable to monitor SMSes", e);

			if (monitorWatcher != null)
				monitorWatcher.onMonitorEnd(currentContentType);

			return false;
		}

		if (monitorWatcher != null)
			monitorWatcher.onMonitorEnd(currentContentType);

		return true;
	}

	private static int getSupportedCalendarId(ContentResolver cr) {
		return -1;
	}

	/**
	 * Returns {start, end} in epoch milliseconds around the start of today. The current time is
	 * truncated to a whole day by integer division, which counts days in UTC. For example,
	 * 129,600,000 ms (1.5 days) becomes 86,400,000 before the back interval is subtracted and the
	 * ahead interval added.
	 */
	public static long[] getMeetingInterval() {
		long retVal[] = new long[2];

		TimeZone curTimeZone = TimeZone.getDefault();
		long truncatedDate = System.currentTimeMillis()
				/ (DateUtils.DAY_IN_MILLIS);
		truncatedDate *= (DateUtils.DAY_IN_MILLIS);

		retVal[0] = truncatedDate - GProp.meetingBackInterval;
		retVal[1] = truncatedDate + GProp.meetingAheadInterval;

		return retVal;
	}

	/**
	 * Meeting scan built on prepareForMonitor and runMonitor; the date window is kept in fields
	 * for the out-of-window check in monitorNext.
	 */
	public boolean monitorMeetings(BackupActionType backupActionType,
			SyncProfile syncProfile) {
		try {
			if (!prepareForMonitor(ContentType.Meeting, backupActionType,
					syncProfile))
				return false;

			int calenCursorId = dbManagment.getCalendarID();
			// A negative calendar ID ends the scan with false and no watcher callback.
			if (calenCursorId < 0)
				return false;

			ContentResolver cr = context.getContentResolver();

			long interval[] = getMeetingInterval();
			meetingsSDate = interval[0];
			meetingsEDate = interval[1];
			currentItemCursors = dbManagment.getCalendarCursors(cr,
					meetingsSDate, meetingsEDate);

			if (currentItemCursors[0] != null)
				currentMStat.setTotalItemsCount(currentItemCursors[0]
						.getCount());

			if (currentItemCursors[1] != null && !currentItemCursors[1]
					.moveToFirst()) {
				currentItemCursors[1].close();
				currentItemCursors[1] = null;
			}
			if (currentItemCursors[2] != null && !currentItemCursors[2]
					.moveToFirst()) {
				currentItemCursors[2].close();
				currentItemCursors[2] = null;
			}

			dBMeetingItems.Sort(FIELD.LOCAL_ID, 0, false);
			currentDBIter = dBMeetingItems.iterator();
			// Called after the cursors are set up and before moveIters fills the first meeting
			// body.
			DbManagment.prepareVMeetingsCreation();

			return runMonitor(backupActionType);

		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, "Unable to monitor Meetings", e);
			if (monitorWatcher != null)
				monitorWatcher.onMonitorEnd(currentContentType);

			return false;
		}
	}

	/**
	 * Media-only entry point. It replaces the global statistics with one scoped to file content,
	 * resets the result list held by GProp.monitor, and runs monitorMedia in MediaBackup mode,
	 * which builds full collections.
	 */
	public boolean scanMedia(IMonitor monitorWatcherArg,
			SyncProfile syncProfile) {
		GProp.statistics = new Statistics(ContentType.File.bitWise);
		GProp.monitor.vItemCollections = new Vector<VItemCollection>(
				mediaTypes.length);
		this.mStats = GProp.statistics.getStatCollection(MonitorStat.class);

		this.monitorWatcher = monitorWatcherArg;
		this.mStats.operationStartTime = System.currentTimeMillis();
		stop = false;
		boolean retVal = monitorMedia(BackupActionType.MediaBackup,
				syncProfile);
		disConnect();
		mStats.operationEndTime = System.currentTimeMillis();
		stop = false;

		return retVal;
	}

	/**
	 * Parallel to mediaTypes and to the dBFileItems indexes.
	 */
	public static final ContentType[] contentTypes = new ContentType[] {
			ContentType.Audio_File, ContentType.Image_File, ContentType.Video_File };

	public static final MediaType[] mediaTypes = new MediaType[] {
			MediaType.audio, MediaType.image, MediaType.video };

	/**
	 * Scans audio, image and video in turn and returns true once any type yields a non-null
	 * collection; nothing happens unless external storage is mounted. In MediaBackup mode every
	 * type with backup paths is scanned regardless of profile selection, and full collections are
	 * built.
	 */
	public boolean monitorMedia(BackupActionType backupActionType,
			SyncProfile syncProfile) {
		if (!Environment.MEDIA_MOUNTED.equals(GProp.platformConfig
				.getExternalStorageState()))
			return false;

		dummyVItem.setBodyToken(new VItem.File(MimeType.NOT_SUPPORTED));

		currentItemCursors = new Cursor[1];

		boolean isBackup = (backupActionType == BackupActionType.MediaBackup);
		boolean isChanged = false;

		// Cached files are sorted by file path so that they walk in the path order checkAction
		// compares by.
		for (DbItemsCollection dbCol : GProp.monitor.dBFileItems)
			dbCol.Sort(FIELD.LOCAL_FID, 0, true);
		currentMediaFileStat = mStats.getStat(ContentType.File);

		GProp.platformConfig.reInitFolders();
		String[][] backupPaths = new String[][] {
				GProp.getFilePaths(ContentType.Audio_File),
				GProp.getFilePaths(ContentType.Image_File),
				GProp.getFilePaths(ContentType.Video_File) };
		for (int i = 0; i < 3; i++) {
			ProfileItem curBit = syncProfile.getProfileItem(
					contentTypes[i], backupActionType);
			if ((curBit.isSelected() || isBackup)
					&& backupPaths[i] != null) {

				currentMStat = mStats.getStat(contentTypes[i]);
				currentContentType = contentTypes[i];
				dummyVItem.setContentType(currentContentType);

				StringBuilder selectionStr = new StringBuilder();

				try {

					if (currentItemCursors[0] != null)
						currentItemCursors[0].close();
					// Rows are limited to the type's backup folders and to files within the
					// NetSettings size bounds.
					currentItemCursors[0] = MediaFileCursor.getMediaCursor(
							context.getContentResolver(), backupPaths[i],
							mediaTypes[i], NetSettings.MIN_FILE_SIZE,
							NetSettings.MAX_FILE_SIZE);

					currentDBIter = dBFileItems[i].iterator();

					currentMStat.setTotalItemsCount(currentItemCursors[0]
							.getCount());
					currentMediaFileStat
							.addTotalProgressCount(currentItemCursors[0]
									.getCount());

					if (monitorWatcher != null)
						monitorWatcher.progressChanged(currentContentType);

					// In backup mode this forces one monitorNext call even when both sides are
					// empty, which yields an empty but non-null collection and sets isChanged.
					boolean ckFirstMove = true;

					// The loop condition primes the heads and monitorNext then drains the type, so
					// the next moveIters returns false and the loop normally runs once.
					while (moveIters(ITERATE_CURSOR | ITERATE_DB_ITEM)
							|| (isBackup && ckFirstMove)) {
						VItemCollection vic = monitorNext(curBit,
								backupActionType, isBackup);
						// A null result still adds an empty collection tagged with the type.
						if (vic == null) {
							vic = new VItemCollection(contentTypes[i]);
						} else {
							ckFirstMove = false;
							isChanged = true;
							vic.setCollectionPreferredType(contentTypes[i]);
						}
						vItemCollections.add(vic);
					}
				} catch (Exception e) {
					BackupLog.log(Level.SEVERE, "Unable to monitor files of "
							+ mediaTypes[i], e);
				}
			} else if (backupPaths[i] == null) {
				// A type without backup paths still gets an empty collection, while a deselected
				// type that has paths gets none.
				vItemCollections.add(new VItemCollection(contentTypes[i]));
			}
		}

		return isChanged;

	}

	/**
	 * Only sets the flag; the running scan notices it at its next poll.
	 */
	public void stopMonitor() {
		stop = true;
	}

	/**
	 * Reports the counters of the most recently scanned content type, followed by all collections.
	 */
	@Override
	public String toString() {
		StringBuilder retVal = new StringBuilder();
		retVal.append("Insert Counter: ").append(currentMStat.insertCounter)
				.append('\n');
		retVal.append("Update Counter: ").append(currentMStat.updateCounter)
				.append('\n');
		retVal.append("Delete Counter: ").append(currentMStat.deleteCounter)
				.append('\n');
		retVal.append("Unchanged Counter: ").append(
				currentMStat.getItemsTotalCount()).append('\n');

		retVal.append('\n').append(vItemCollections.toString());

		return retVal.toString();
	}

}
