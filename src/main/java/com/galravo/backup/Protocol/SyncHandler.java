/*
 * Runs one backup, restore or media-backup session against the server on a worker thread and
 * reports each stage to up to two Android Handlers. run() takes power and Wi-Fi locks and chooses
 * the profile and operation type. runSync() then drives a fixed chain of HTTP transactions:
 * StartTrans, a local monitor scan, Upload of item packets, UploadFiles of file bodies, then
 * CheckDownload, Download with DownloadFiles, and CloseTrans. The inner classes share the outer
 * instance's transactionID, lastLocalProfile, backupActionType, the pending error list lVItemError
 * and the volatile stopSyncHandler flag, which any step can raise through stopSync() to skip every
 * later step. Global state in GProp (monitor, statistics, app properties) is read and updated
 * throughout.
 */
package com.galravo.backup.Protocol;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galravo.backup.AppData.Attribute_3;
import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.DBconstans.BackupActionType;
import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppData.DbItem;
import com.galravo.backup.AppData.Field_3;
import com.galravo.backup.AppData.Monitor;
import com.galravo.backup.AppData.Statistics.DownloadStat;
import com.galravo.backup.AppData.Statistics.StatCollection;
import com.galravo.backup.AppData.Statistics.Statistics;
import com.galravo.backup.AppData.Statistics.TransferStat;
import com.galravo.backup.AppData.Statistics.UploadStat;
import com.galravo.backup.AppData.Vitems.BaseValue;
import com.galravo.backup.AppData.Vitems.VItem;
import com.galravo.backup.AppData.Vitems.VItemCollection;
import com.galravo.backup.AppLogic.ConnectionLocker;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.AppLogic.PermissionsChecker;
import com.galravo.backup.Protocol.SyncProfile.ProfileException;
import com.galravo.backup.Protocol.SyncProfile.ProfileItem;
import com.galravo.backup.Protocol.SyncProfile.SyncProfile;
import com.galravo.backup.ReceiversServices.DataSmsReceiver;
import com.galravo.backup.network.HttpUrlConnectionWrapper;
import com.galravo.backup.network.NetSettings;
import com.galravo.backup.network.RetransmitException;
import com.galravo.backup.network.ServerNotificationType;
import com.galravo.backup.network.Status;
import com.galravo.backup.network.TimeoutException;
import com.galravo.backup.utils.Base64_Custom;
import com.galravo.backup.utils.Crc32;
import com.galravo.backup.utils.SecureIO;
import com.galravo.backup.utils.StatFsWrapper;
import com.galravo.backup.utils.Utils;
import com.galravo.backup.utils.Utils2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Serves as a dispatch processing unit of client-server communication for data,
 * handling validation, error reporting and also shall work as a state manager
 * for a current backup/sync operation.
 */
public class SyncHandler implements Runnable {

    /**
     * Chooses which steps runSync performs; runSync overwrites it with its argument, and run
     * starts no sync at all while it is null.
     */
    private DBconstans.BackupActionType backupActionType;
    static volatile int lockerCounter = 0;

    private ContentResolver contentResolver;
    /**
     * Starts true so isInProgress reports false before run; run clears it, stopSync sets it again,
     * and every loop and step polls it to bail out early. Volatile so a stop requested from
     * another thread is seen by the running sync thread.
     */
    private volatile boolean stopSyncHandler = true;
    /**
     * Static read cursor per collection for getNextVItemFromCollections, indexed like
     * GProp.monitor.vItemCollections; it is set back to null by runSync and when every collection
     * is exhausted, so a fresh array is sized to the current list.
     */
    private static int[] mCollectionCurrentPositions = null;
    private Handler serviceHandler = new Handler();
    /**
     * Set true by runSync when the server lacks space for the pending files; runSync then polls it
     * every 100 ms until some other component clears it or the sync is stopped.
     */
    public static boolean wait_for_replay = false;
    private Handler activityHandler = null;
    /**
     * Invoked once from the finally block of run, whatever the outcome, so it must be non-null by
     * the time run ends.
     */
    public OnServiceTermination sTerminatorNotifier = null;
    private boolean isContentForDownload = false;

    /**
     * Codes placed in Message.what for the service and activity handlers, grouped by tens: upload,
     * download, sync, monitor, help and connectivity.
     */
    public static final class HWhat {
        /*
         * Messages to Syn Engine
         */
        public final static int UPLOAD_START = 1;
        public final static int UPLOAD_END = 2;
        public final static int UPLOAD_PROGRESS_CHANGE = 3;
        public final static int UPLOAD_ERROR = 4;
        public final static int UPLOAD_ERROR_INSUFFICIENT_SPACE = 5;
        public final static int UPLOAD_ERROR_INSUFFICIENT_SPACE_MIDDLE_OF_SYNC = 6;
        public final static int DOWNLOAD_START = 10;
        public final static int DOWNLOAD_END = 11;
        public final static int DOWNLOAD_PROGRESS_CHANGE = 12;
        public final static int DOWNLOAD_ERROR = 13;
        public final static int DOWNLOAD_ERROR_NOT_ENOUGH_SPACE = 14;
        public final static int MONITOR_START = 30;
        public final static int MONITOR_PROGRESS_CHANGED = 31;
        public final static int MONITOR_END = 32;
        public final static int SYNC_START = 20;
        public final static int SYNC_IN_PROGRESS = 21;
        public final static int SYNC_END = 22;
        public final static int ERROR_CONNECTIVITY = 50;
        public final static int ABORT_CONNECTIVITY = 51;
        public final static int HELP_START = 40;
        public final static int HELP_END_MENU = 41;
        public final static int HELP_END_DATA = 42;

    }

    /**
     * Bundle keys for message data; sendErrorMessage stores its text under ERROR_MESSAGE.
     */
    public static final class HStrings {
        public final static String ITEM_COUNT = "item_count";
        public final static String ITEM_TOTAL = "item_total";
        public final static String ERROR_MESSAGE = "error_message";
    }

    /**
     * Values placed in arg1 of ERROR_CONNECTIVITY and UPLOAD_ERROR messages: whether the receiver
     * should show an alert, or FROM_ICONNECTION when the error was raised with no transaction, as
     * from the catch in run.
     */
    public static final class HArg1 {
        public static final int IGNORE_ERROR_ALERT = 0;
        public static final int SHOW_ERROR_ALERT = 1;
        public static final int FROM_ICONNECTION = 2;
    }

    /**
     * Result of validateVItemDownload, deciding whether a downloaded item is applied locally,
     * skipped, taken out of the progress totals or reported back as failed.
     */
    public static enum VItemValidityType {
        /*
         * Valid VItems that needs to be processed trough to be saved locally
         */
        VALID_PROCEED,

        /*
         * Valid VItems that needs to be skipped
         */
        VALID_DO_NOT_PROCEED,
        /**
         * The item is accepted but must not count towards progress totals, as for a Restore delete
         * of something that does not exist locally.
         */
        VALID_EXCLUDE_FROM_TOTALS,
        /**
         * Counted as a failed item; most paths also queue it in lVItemError for the server.
         */
        INVALID,
        /**
         * Not returned by validateVItemDownload; DownloadFile handles it like VALID_PROCEED and
         * keeps the local db record when the download later fails.
         */
        INVALID_KEEP_DB_ITEM
    }

    /**
     * The ordinal of each constant is sent to the server in the luids list as remoteID:ordinal, so
     * the order of the constants is part of what the server receives.
     */
    public static enum LVitemErrorTypes {
        Unknown,
        UnCommited,
        Unsupported,
        Busy
    }

    /**
     * Fired by run when the session has ended, whether it succeeded, failed or was stopped.
     */
    public static interface OnServiceTermination {
        public void onTermination();
    }

    public void setServiceTerminationNotification(
            OnServiceTermination serviceTerminator) {
        this.sTerminatorNotifier = serviceTerminator;
    }

    /**
     * contentResolver is used to write downloaded items; serviceHandler receives every status
     * message. backupActionType stays null here, so run does nothing until it is set.
     */
    public SyncHandler(OnServiceTermination sTerminator,
                       ContentResolver contentResolver,
                       Handler serviceHandler) {
        this.contentResolver = contentResolver;
        this.serviceHandler = serviceHandler;

        setServiceTerminationNotification(sTerminator);
    }

    public SyncHandler(OnServiceTermination sTerminator,
                       ContentResolver contentResolver,
                       Handler serviceHandler,
                       BackupActionType _backupActionType) {
        this(sTerminator, contentResolver, serviceHandler);
        backupActionType = _backupActionType;
    }

    /**
     * Field initializers such as isAuto = false run inside the innermost constructor before its
     * body, so the assignment below is not overwritten. isAuto asks for an AUTO operation type,
     * which run honours except on a car phone.
     */
    public SyncHandler(OnServiceTermination sTerminator,
                       ContentResolver contentResolver,
                       Handler serviceHandler,
                       BackupActionType _backupActionType, boolean isAuto) {
        this(sTerminator, contentResolver, serviceHandler,
                _backupActionType);

        this.isAuto = isAuto;
    }

    private boolean isAuto = false;
    private boolean isAdvancedRestore = false;

    /**
     * Sent to the server as fastbackup=1 in StartTrans, passed to the monitor scan and copied into
     * VItem.Contact for the duration of Upload.connect.
     */
    private boolean isFastBackup = false;

    /**
     * If no profile is set here, run falls back to a clone of GProp.currentSyncProfile.
     */
    public void setLocalSyncProfile(SyncProfile lastLocalProfile) {
        this.lastLocalProfile = lastLocalProfile;
    }

    /**
     * Most fresh profile stored locally, contains information about up to
     * date operations states
     */
    private SyncProfile lastLocalProfile = null;

    /**
     * Last backup date received from server
     */
    private long lastBackupDate = -1;

    /**
     * Current operation type either "restore" or "backup" is performed within
     * this profile
     */
    public DBconstans.BackupActionType getBackupActionType() {
        return backupActionType;
    }

    public void setBackupActionType(DBconstans.BackupActionType backupActionType) {
        this.backupActionType = backupActionType;
    }

    /**
     * Consists of current item types that needs to be processed by a save or
     * restore operation
     */
    private int currentSelectionBitMask = GProp.appProperties.selectedItemsBitMask_Backup;

    public int getCurrentSelectionBitMask() {
        return currentSelectionBitMask;
    }

    public void setCurrentSelectionBitMask(int bitMask) {
        currentSelectionBitMask = bitMask;
    }

    /**
     * The send methods copy this field into a local before the null check, so a concurrent change
     * between the check and the call cannot cause a NullPointerException.
     */
    public synchronized void setActivityHandler(Handler activityHandler) {
        this.activityHandler = activityHandler;
    }

    /**
     * Locker used for locking SyncHandler Runnable during instance execution.
     * It also keeps the time and the type of the last performed operation.
     */
    private final ConnectionLocker conLocker = new ConnectionLocker();

    public void setFastBackup(boolean bFastBackup) {
        isFastBackup = bFastBackup;
    }

    /**
     * Timed file IO shared by chunk writes in DownloadFile and chunk reads in UploadBufferHelper.
     */
    private SecureIO mSecureIO = new SecureIO(NetSettings.READ_WRITE_IO_TIMEOUT);

    /**
     * A generic File item from the server may match an image, audio or video record locally; the
     * three collections are searched by remote id in that order, and the item's content type is
     * switched to the first collection that matches. With no match the type is left unchanged and
     * null is returned.
     */
    protected DbItem getFileDbItem(VItem currentVItem) {
        DbItem tmpDbItem = GProp.monitor.getDbItemCollection(
                DBconstans.ContentType.Image_File).findByRemoteID(
                currentVItem.getRemoteID());
        if (tmpDbItem != null) {
            currentVItem.setContentType(DBconstans.ContentType.Image_File);
        } else if ((tmpDbItem = GProp.monitor.getDbItemCollection(
                DBconstans.ContentType.Audio_File).findByRemoteID(
                currentVItem.getRemoteID())) != null) {
            currentVItem.setContentType(DBconstans.ContentType.Audio_File);
        } else if ((tmpDbItem = GProp.monitor.getDbItemCollection(
                DBconstans.ContentType.Video_File).findByRemoteID(
                currentVItem.getRemoteID())) != null) {
            currentVItem.setContentType(DBconstans.ContentType.Video_File);
        }
        return tmpDbItem;
    }

    /**
     * Decides how a server item is handled before it is written locally, in four stages:
     * meeting-interval filter, profile selection check, lookup of the local db record with
     * remapping of the action type, and a final local-id check. For example, an Update for which
     * no local record exists is turned into an Insert and returns VALID_PROCEED.
     */
    protected VItemValidityType validateVItemDownload(VItem currentVItem) {

        try {
            // Tasks and meetings share the VItem.Meeting body; a non-delete one that starts before
            // index 0 or ends after index 1 of the monitor's interval is dropped without error
            // reporting.
            if (currentVItem.getContentType() == DBconstans.ContentType.Task
                    || currentVItem.getContentType() == DBconstans.ContentType.Meeting) {
                long[] meetingInterval = Monitor.getMeetingInterval();
                VItem.Meeting meeting = (VItem.Meeting) currentVItem.getBodyToken();
                if (currentVItem.getActionType() != DBconstans.ActionType.Delete
                        && (meeting.startDate.getTime() < meetingInterval[0]
                        || meeting.endDate.getTime() > meetingInterval[1])) {
                    BackupLog
                            .log(Level.WARNING,
                                    "Server sent out of interval meeting will be ignored");
                    return VItemValidityType.VALID_DO_NOT_PROCEED;
                }
            }

            // A content type not selected in the profile for this action is rejected and queued
            // for the server as UnCommited.
            if (!lastLocalProfile.getProfileItem(
                    currentVItem.getContentType(), backupActionType)
                    .isSelected()) {
                addToLVItemError(currentVItem, LVitemErrorTypes.UnCommited);
                return VItemValidityType.INVALID;
            }
            DbItem dbItem;
            // Only the File type goes through getFileDbItem, which may change the item's content
            // type to image, audio or video before the checks below.
            if (currentVItem.getContentType() != DBconstans.ContentType.File)
                dbItem = GProp.monitor.getDbItemCollection(
                        currentVItem.getContentType()).findByRemoteID(currentVItem.getRemoteID());
            else
                // check File <-> Image Video Sound items
                dbItem = getFileDbItem(currentVItem);

            BackupLog
                    .log(Level.INFO,
                            "Found DBItem:\n" + (dbItem == null ? "none" : dbItem));
            // No local record: an Update becomes an Insert; a Delete of something absent is
            // harmless in Restore and only taken out of totals, while in other actions it is
            // reported as Unknown. Other action types fall through to the final check.
            if (dbItem == null) {
                switch (currentVItem.getActionType()) {
                    case Update:
                        currentVItem.setActionType(DBconstans.ActionType.Insert);
                        return VItemValidityType.VALID_PROCEED;
                    case Insert:
                        return VItemValidityType.VALID_PROCEED;
                    case Delete:
                        if (backupActionType == DBconstans.BackupActionType.Restore)
                            return VItemValidityType.VALID_EXCLUDE_FROM_TOTALS;
                        else {
                            addToLVItemError(currentVItem,
                                    LVitemErrorTypes.Unknown);
                            return VItemValidityType.INVALID;
                        }
                    default:
                        break;
                }
            } else {
                // Adopting the local id makes processVItem act on the existing row instead of
                // creating a new one.
                currentVItem.setLocalID(dbItem.getLocalID());

                // Handle file with remove reference flag
                if (currentVItem.getReferenceRemovalFlag() == VItem.RemovalFlag.only_Reference) {

                    BackupLog
                            .log(Level.SEVERE,
                                    "Removing dbItem:  " + dbItem);
                    GProp.monitor.removeDbItem(
                            currentVItem.getContentType(), dbItem);
                    return VItemValidityType.VALID_EXCLUDE_FROM_TOTALS;
                }

                // An Insert for an item already known locally (and not pending delete): for file
                // types the old record is dropped so the insert recreates it; other types are
                // converted into an Update of the existing row. If the local record is pending
                // delete, the Insert is kept.
                switch (currentVItem.getActionType()) {
                    case Insert:
                        if (dbItem.getActionType() != DBconstans.ActionType.Delete) {
                            if ((currentVItem.getContentType().bitWise &
                                    DBconstans.ContentType.File.bitWise) != 0)
                                GProp.monitor.removeDbItem(
                                        currentVItem.getContentType(), dbItem);
                            else
                                currentVItem
                                        .setActionType(DBconstans.ActionType.Update);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Final guard reached when a local record was found: a non-file item that is not an
            // Insert needs a local id of at least 1, otherwise there is no local row to update or
            // delete.
            if (((currentVItem.getContentType().getBitWise() & DBconstans.ContentType.File.getBitWise()) == 0)
                    && (currentVItem.getLocalID() < 1)
                    && currentVItem.getActionType() != DBconstans.ActionType.Insert) {
                BackupLog
                        .log(Level.SEVERE,
                                "Validation failure Item not marked for Insert and local id not found:\n"
                                        + currentVItem);
                addToLVItemError(currentVItem, LVitemErrorTypes.Unknown);
                return VItemValidityType.INVALID;
            } else {
                BackupLog.log(Level.INFO,
                        "Validated vItemID:\n" + currentVItem.getLocalID());
            }
        } catch (Exception e) {
            // Any exception here, such as a failed cast of the body token or a missing profile
            // item, yields INVALID without queuing an error for the server.
            BackupLog.log(Level.SEVERE, "Unknown validation exception:\n" + e);
            return VItemValidityType.INVALID;
        }
        return VItemValidityType.VALID_PROCEED;
    }

    /**
     * Filter any collection from NON file objects and order rest by item size
     * ascending
     */
    private void filterAndSortVItemCollections() {
        // Mutates GProp.monitor.vItemCollections in place: every collection whose preferred type
        // is null or lacks the File bit is removed, and the rest are sorted by byte count
        // ascending. The i-- after a removal re-examines the element that shifted into slot i.
        for (int i = 0; i < GProp.monitor.vItemCollections.size(); i++) {
            if (GProp.monitor.vItemCollections.get(i).getCollectionPreferredType() != null
                    && (GProp.monitor.vItemCollections.get(i).getCollectionPreferredType().bitWise & DBconstans.ContentType.File.bitWise) != 0) {
                Collections.sort(GProp.monitor.vItemCollections.get(i),
                        new Comparator<VItem>() {
                            public int compare(VItem lhs, VItem rhs) {
                                // Explicit comparisons instead of subtracting the two longs, which
                                // could overflow the int result.
                                return lhs.getVFileByteCount() < rhs.getVFileByteCount() ? -1
                                        : (lhs.getVFileByteCount() == rhs.getVFileByteCount() ? 0 : 1);
                            }
                        });
            } else {
                GProp.monitor.vItemCollections.remove(i);
                i--;
            }
        }
    }

    /**
     * Retrieve nex VItem from an array of collections, only int the operation
     * loop
     *
     * @return minumum size VItem from all container collections or null if all
     * collections has not left any unsed items
     */
    private VItem getNextVItemFromCollections() {
        // Acts as a k-way merge over collections already sorted ascending: each call returns the
        // smallest current head among all collections, so files go out smallest first across
        // types. Example: image head 10 KB, audio head 4 KB gives the audio item, and only the
        // audio cursor advances.
        if (GProp.monitor.vItemCollections == null
                || GProp.monitor.vItemCollections.size() < 1)
            return null;
        int minCollectionIndex = -1;
        long selectedVItemMinSize = Long.MAX_VALUE;

        /*
         * Retrive the current collection positions
         */
        if (mCollectionCurrentPositions == null) {
            // Created lazily with one slot per collection; it must be discarded whenever the
            // collection list changes, which runSync and the exhaustion path below do.
            mCollectionCurrentPositions = new int[GProp.monitor.vItemCollections
                    .size()];
            Arrays.fill(mCollectionCurrentPositions, 0);
        }

        for (int idx = 0; idx < GProp.monitor.vItemCollections.size(); idx++) {
            VItemCollection currentCollection = GProp.monitor.vItemCollections.get(idx);
            if (currentCollection == null || currentCollection.size() < 1
                    || mCollectionCurrentPositions[idx] >= currentCollection.size())
                continue;
            // Delete entries are stepped over here, so only items with other actions are handed to
            // the file upload.
            VItem currentVItem = null;
            // skip deleted items
            while (mCollectionCurrentPositions[idx] < currentCollection.size()
                    && (currentVItem = currentCollection
                    .get(mCollectionCurrentPositions[idx]))
                    .getActionType() == DBconstans.ActionType.Delete)
                mCollectionCurrentPositions[idx]++;
            if (mCollectionCurrentPositions[idx] >= currentCollection.size())
                continue;
            // Strict less-than means that on equal sizes the collection with the lower index wins.
            if (currentVItem.getVFileByteCount() < selectedVItemMinSize) {
                selectedVItemMinSize = currentVItem.getVFileByteCount();
                minCollectionIndex = idx;
            }
        }
        // Every collection is exhausted: the cursor array is dropped so a later call starts again
        // from position 0.
        if (minCollectionIndex < 0) {
            mCollectionCurrentPositions = null;
            return null;
        }
        // The post-increment returns the chosen item and moves that collection's cursor past it.
        return GProp.monitor.vItemCollections.get(minCollectionIndex).get(
                mCollectionCurrentPositions[minCollectionIndex]++);
    }

    /**
     * The transaction abortSync cancels; each step points it at itself before running.
     */
    private AbortableTransaction mLastAbortableTransaction = null;

    /**
     * Power and Wi-Fi locks are acquired at the start of run and released in its finally block, so
     * the device stays awake and the radio on for the whole session.
     */
    private PowerManager.WakeLock syncWakeLock = null;
    private WifiManager.WifiLock syncWifiLock = null;

    /**
     * Connection callback reporting connection errors and aborts to the handlers
     */
    private AbstractTransaction.IConnection connectionManager = new AbstractTransaction.IConnection() {

        // Picks arg1 for the receiver: a null transaction (the catch in run) gives
        // FROM_ICONNECTION, a failed StartTrans asks for an alert, anything else asks for none. It
        // only reports; stopping the sync is left to the caller.
        public void onConnectionError(AbstractTransaction aTransaction,
                                      Exception e) {
            int arg = HArg1.IGNORE_ERROR_ALERT;

            if (aTransaction == null) {
                arg = HArg1.FROM_ICONNECTION;
            } else if (aTransaction instanceof StartTrans) {
                arg = HArg1.SHOW_ERROR_ALERT;
            }

            sendToTarget(HWhat.ERROR_CONNECTIVITY, arg);

            BackupLog.log(Level.SEVERE, SyncHandler.class, "connect",
                    "Connection error", e);

        }

        public void onConnectionStart(AbstractTransaction aTransaction) {
        }

        public void onConnectionEnd(AbstractTransaction aTransaction) {
        }

        // The aborted transaction itself is sent as the message object.
        @Override
        public void onConnectionAborted(AbstractTransaction aTransaction) {
            sendToTarget(HWhat.ABORT_CONNECTIVITY, aTransaction);

            BackupLog.log(Level.INFO, "Connection has been aborted by user");
        }

    };

    /**
     * Holds the state of the most recent server reply passed to processServerResponce.
     */
    public AbstractTransaction.ServerResponse lastServerResponce = AbstractTransaction.ServerResponse.UNAVAILABLE;

    /**
     * VALID_RESPONCE returns quietly; BUSY throws a plain Exception; any other state throws
     * RetransmitException. The transaction classes let RetransmitException propagate to their base
     * class while other exceptions make them stop the sync.
     */
    public void processServerResponce(AbstractTransaction.ServerResponse aResponseState)
            throws Exception {
        lastServerResponce = aResponseState;
        if (aResponseState == AbstractTransaction.ServerResponse.VALID_RESPONCE)
            return;
        if (aResponseState != AbstractTransaction.ServerResponse.BUSY)
            throw new RetransmitException("Server respond with restart response ["
                    + aResponseState + "]");
        throw new Exception("Server did not respond with valid response ["
                + aResponseState + "]");
    }

    /**
     * Abort current executed transaction
     */
    public void abortSync() {
        // A local copy so a concurrent reassignment cannot turn the field null between the check
        // and abort().
        AbortableTransaction lastTransaction = mLastAbortableTransaction;
        if (lastTransaction != null)
            lastTransaction.abort();
        stopSync("abortSync()");
    }

    /**
     * Only raises the stop flag, clears the contact thumbnail cache and stops the monitor; steps
     * notice the flag at their next check, and only abortSync also cancels the transaction in
     * flight.
     */
    public void stopSync(String sFrom) {
        BackupLog.log(Level.INFO, "Stopping sync handler from " + sFrom);
        VItem.Contact.clearThumbnailCache();
        this.stopSyncHandler = true;
        if (GProp.monitor != null)
            GProp.monitor.stopMonitor();
    }

    public boolean isStopSyncHandler() {
        return stopSyncHandler;
    }

    /**
     * Set by StartTrans.parseData and sent as tid by Upload, Download and CloseTrans; it stays
     * null if StartTrans never succeeds.
     */
    private String transactionID = null;

    /**
     * When Backup<->Restore time of processing the pending files, some
     * permissions that granted by user may be revoked at that point, so
     * this verification is the callback to control threads performance and that
     * all permissions are held as expected and otherwise stop the sync process on
     * such security exception
     */
    private void verifyPermission() {
        // Does nothing once the sync is stopped. A denied permission stops the sync instead of
        // throwing, so callers must check stopSyncHandler afterwards.
        if (stopSyncHandler)
            return;

        try {
            if (GProp.platformConfig.isToVerifyPermissions())
                PermissionsChecker
                        .verifyPermissions(GProp.APPLICATION_CONTEXT);
        } catch (PermissionsChecker.PermissionDeniedException e) {
            stopSync("verifyPermission()");
        }
    }

    /**
     * Navigation for every Connection execution
     *
     * @param aBackupActionType
     */
    public void runSync(BackupActionType aBackupActionType) {
        // Runs on the thread of run while it holds conLocker. Each later step checks the stop flag
        // and the previous step's connectivity state before running.
        BackupLog.log(Level.INFO,
                "SyncHandler Handler object is: " + serviceHandler);

        backupActionType = aBackupActionType;
        // MediaBackup keeps the existing GProp.statistics; other actions start fresh statistics
        // built from the selection mask held at this point, before it is refreshed from the
        // profile below.
        if (backupActionType != BackupActionType.MediaBackup)
            GProp.statistics = new Statistics(currentSelectionBitMask);

        BackupLog.log(Level.INFO, "Profile:\n" + lastLocalProfile);

        // Both stat collections come from the statistics object chosen above and are used for the
        // upload and download timing.
        StatCollection uploadStats = GProp.statistics
                .getStatCollection(UploadStat.class);
        StatCollection downStats = GProp.statistics
                .getStatCollection(DownloadStat.class);

        // The cursor array is static, so cursors left by an earlier session are discarded here.
        mCollectionCurrentPositions = null;

        sendEmptyMessage(HWhat.SYNC_START);

        verifyPermission();

        StartTrans sTrans = new SyncHandler.StartTrans(connectionManager);
        mLastAbortableTransaction = sTrans;
        // StartTrans runs only if the permission check left the sync going; its failure is seen
        // below through isToStopConnectivity or the stop flag.
        if (!stopSyncHandler) {
            sTrans.connect(false);
        }

        // Re-read after StartTrans, whose parseData writes the server's profile states into
        // lastLocalProfile, so this mask gates the file steps below.
        setCurrentSelectionBitMask(lastLocalProfile
                .getRawSelectedItems(backupActionType));

        boolean isForceTrendScan = false;

        if (!stopSyncHandler && !sTrans.isToStopConnectivity()) {

            // MediaBackup skips the scan and uses whatever collections GProp.monitor already
            // holds; isMonitored stays false for it, so the packet Upload is skipped. The
            // callbacks only relay monitor progress to the handlers, with MONITOR_START carrying
            // the type ordinal and the raw selection.
            boolean isMonitored = backupActionType != BackupActionType.MediaBackup
                    && GProp.monitor.monitor(
                    new Monitor.IMonitor() {
                        @Override
                        public void onMonitorStart(ContentType aContentType) {
                            verifyPermission();
                            BackupLog.log(Level.INFO,
                                    "Monitoring started for: " + aContentType
                                            + " type");

                            sendToTarget(HWhat.MONITOR_START,
                                    aContentType.ordinal(), lastLocalProfile
                                    .getRawSelectedItems(backupActionType));
                        }

                        @Override
                        public void progressChanged(ContentType aContentType) {
                            sendToTarget(HWhat.MONITOR_PROGRESS_CHANGED,
                                    aContentType.ordinal(), 0);
                        }

                        @Override
                        public void onMonitorEnd(ContentType aContentType) {
                            BackupLog.log(Level.INFO,
                                    "Monitoring ended for: " + aContentType);

                            sendToTarget(HWhat.MONITOR_END,
                                    aContentType.ordinal(), 0);
                        }

                    }, backupActionType, lastLocalProfile, isFastBackup);

            if (!stopSyncHandler) {

                // Bytes needed for the pending audio, image and video bodies; an absent collection
                // counts as 0. Example: 30 MB audio plus 50 MB image and no video gives 80 MB.
                long requiredSpace = 0;

                requiredSpace += GProp.monitor.getVItemCollection(
                        ContentType.Audio_File) != null ?
                        GProp.monitor.getVItemCollection(
                                ContentType.Audio_File).getVFileByteCount() :
                        0;
                requiredSpace += GProp.monitor.getVItemCollection(
                        ContentType.Image_File) != null ?
                        GProp.monitor.getVItemCollection(
                                ContentType.Image_File).getVFileByteCount() :
                        0;
                requiredSpace += GProp.monitor.getVItemCollection(
                        ContentType.Video_File) != null ?
                        GProp.monitor.getVItemCollection(
                                ContentType.Video_File).getVFileByteCount() :
                        0;

                // Checked only for Backup with a file type selected, or for MediaBackup. With 80
                // MB required and 60 MB free on the server, the handlers receive 20 MB as the
                // message object; the thread then blocks until wait_for_replay is cleared or the
                // sync is stopped, and continues without checking again.
                if ((backupActionType == BackupActionType.Backup && isAtLeastOneFileItemSelected(backupActionType))
                        || backupActionType == BackupActionType.MediaBackup) {
                    if (requiredSpace > GProp.appProperties
                            .getServerFreeSpace()) {
                        BackupLog.log(
                                Level.INFO,
                                "Sending UPLOAD_ERROR_INSUFFICIENT_SPACE_MIDDLE_OF_SYNC message and waiting for resolve");

                        sendToTarget(
                                HWhat.UPLOAD_ERROR_INSUFFICIENT_SPACE_MIDDLE_OF_SYNC,
                                new Long(Math.abs(GProp.appProperties
                                        .getServerFreeSpace()
                                        - requiredSpace)));
                        wait_for_replay = true;

                        while (wait_for_replay && !stopSyncHandler) {
                            SystemClock.sleep(100);
                        }

                    }
                }
            }

            // Upload totals come from the monitor's scan, or for MediaBackup from the collections
            // themselves.
            if (backupActionType != BackupActionType.MediaBackup)
                GProp.statistics
                        .setUploadTotalsByMonitor(lastLocalProfile,
                                backupActionType);
            else
                GProp.statistics.setUploadTotalsBySelection(GProp.monitor.vItemCollections);

            // The upload start time is recorded even when the packet upload is skipped.
            uploadStats.operationStartTime = System.currentTimeMillis();
            // isForceTrendScan becomes true when Upload stopped on an exception or any packet
            // failed; it later suppresses the download and stops the sync.
            if (!stopSyncHandler && isMonitored) {
                Upload upload = new Upload(connectionManager);
                mLastAbortableTransaction = upload;
                upload.connect(false);
                isForceTrendScan = (upload.isToStopConnectivity() && upload
                        .isStopByException())
                        || upload.isAnyPacketFailed();
            }

            // File bodies go up for every action except Restore whose selection includes a File
            // bit; this step does not depend on isMonitored.
            if (!stopSyncHandler
                    && backupActionType != BackupActionType.Restore
                    && (currentSelectionBitMask & DBconstans.ContentType.File.bitWise) != 0) {
                (new UploadFiles()).doConnection();
            }
            uploadStats.operationEndTime = System.currentTimeMillis();

            // Log as last backup
            if (!stopSyncHandler
                    && backupActionType != BackupActionType.Restore) {

                // The server's date parsed by StartTrans wins over the local clock; Restore never
                // updates the last-backup time.
                GProp.appProperties.lastBackup = lastBackupDate == -1 ? System
                        .currentTimeMillis() : lastBackupDate;
                GProp.WriteProperties();
            }

            verifyPermission();

            if (!stopSyncHandler) {

                // Backup and Restore go on to the download stage; other actions go straight to
                // CloseTrans.
                if (backupActionType == BackupActionType.Backup
                        || backupActionType == BackupActionType.Restore) {
                    // Any upload failure stops the sync here, with no download and no CloseTrans.
                    if (!isForceTrendScan) {
                        // Download and CloseTrans follow only when CheckDownload reports pending
                        // data, so a Backup with nothing to download ends without a CloseTrans
                        // request.
                        CheckDownload downloadAction = new SyncHandler.CheckDownload(
                                connectionManager);
                        mLastAbortableTransaction = downloadAction;
                        downloadAction.connect(false);
                        downStats.operationStartTime = System.currentTimeMillis();
                        if (!isStopSyncHandler()
                                && !downloadAction.isToStopConnectivity()
                                && downloadAction.toDownload) {

                            Download downSync = new Download(connectionManager);
                            mLastAbortableTransaction = downSync;
                            downSync.connect(false);

                            if (!isStopSyncHandler()
                                    && !downSync.isToStopConnectivity()) {

                                // Download.connect already drains vFileCollection after each part,
                                // so this catches files still left in it.
                                if (downSync.vFileCollection.size() > 0) {
                                    (new DownloadFiles(
                                            downSync.vFileCollection))
                                            .doConnection();
                                }
                                if (!isStopSyncHandler()) {
                                    CloseTrans closeTransaction = new CloseTrans(
                                            connectionManager);
                                    mLastAbortableTransaction = closeTransaction;
                                    closeTransaction.connect(false);
                                }
                            }
                        }
                        downStats.operationEndTime = System.currentTimeMillis();
                    } else // upload with errors
                    {
                        stopSync("runSync.uploadDataFailed");
                    }
                } else {

                    CloseTrans closeTransaction = new CloseTrans(
                            connectionManager);
                    mLastAbortableTransaction = closeTransaction;
                    closeTransaction.connect(false);

                }

            }
        }
        // Recorded whether the session succeeded or was stopped.
        conLocker.lastActionTime = System.currentTimeMillis();
        conLocker.lastBackupActionType = backupActionType;

        DataSmsReceiver.resumeUI();
    }

    /***
     * Retrieve selection info
     *
     * @param aBackupActionType
     * @return trie if profile keeps at least one item selected with
     * ContentType.File() flag for current profile
     */
    private boolean isAtLeastOneFileItemSelected(BackupActionType aBackupActionType) {
        // Tests the profile's raw selection for the current backupActionType against the File bit;
        // a profile error is logged and counts as no selection.
        try {
            if ((lastLocalProfile.getRawSelectedItems(backupActionType) &
                    ContentType.File.bitWise) != 0)
                return true;
        } catch (Exception e) {
            BackupLog.log(Level.SEVERE, "Unable to retrieve selection states", e);
        }
        return false;
    }

    /***
     * Special setter for Auto-backup detection inside of profile. Though if
     * parameter is true it still can be overriden on a car phone
     *
     * @param isAutoMode flag to be tracked by Profile if it is true, after
     *                   the run method is called operation type will be set to AUTO
     */
    public void setAutoMode(boolean isAutoMode) {
        isAuto = isAutoMode;
    }

    public boolean isInProgress() {
        return !stopSyncHandler;
    }

    public void run() {

        // conLocker serialises concurrent run calls on this instance. Failure to take either lock
        // is only logged and the sync still runs.
        synchronized (conLocker) {

            try {
                try {
                    PowerManager powerManager = (PowerManager) GProp.APPLICATION_CONTEXT.getSystemService(Context.POWER_SERVICE);

                    syncWakeLock = powerManager.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK, "SyncHandler_wakeLock");
                    syncWakeLock.acquire();

                    WifiManager wifiManager = (WifiManager) GProp.APPLICATION_CONTEXT.getSystemService(Context.WIFI_SERVICE);
                    syncWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "SyncWifiLock");
                    syncWifiLock.acquire();
                } catch (Exception e) {
                    BackupLog.log(Level.SEVERE, "acquire lock failed.", e);
                }

                try {
                    // Cleared before anything else, so verifyPermission and the steps in runSync
                    // are allowed to proceed.
                    stopSyncHandler = false;
                    // With no profile set, a clone of the global profile is used, and the
                    // operation type is set on that clone.
                    if (lastLocalProfile == null)
                        lastLocalProfile = GProp.currentSyncProfile
                                .clone();
                    // AUTO is chosen only when auto mode was requested and the device is not a car
                    // phone; otherwise MANUAL.
                    if (isAuto
                            && !GProp.platformConfig.isCarPhone())
                        lastLocalProfile
                                .setOperationType(DBconstans.OpType.AUTO);
                    else
                        lastLocalProfile
                                .setOperationType(DBconstans.OpType.MANUAL);
                    if (backupActionType != null)
                        runSync(backupActionType);
                } catch (Exception e) {
                    // Exceptions escaping runSync are reported with a null transaction, which
                    // makes onConnectionError send FROM_ICONNECTION.
                    connectionManager.onConnectionError(null, e);
                }
            } finally {
                try {
                    // Any failure while sending SYNC_END or releasing the locks is logged, and the
                    // cleanup lines below still run.
                    sendEmptyMessage(SyncHandler.HWhat.SYNC_END);
                    syncWakeLock.release();
                    syncWifiLock.release();
                } catch (Exception e) {
                    BackupLog.log(Level.SEVERE, "release PARTIAL_WAKE_LOCK failed.", e);
                }

                // After notifying the terminator, the flag is raised so isInProgress reports
                // false, and the global profile and auto-start flag are reset for the next
                // session.
                sTerminatorNotifier.onTermination();
                stopSyncHandler = true;
                GProp.currentSyncProfile
                        .setOperationType(DBconstans.OpType.MANUAL);
                GProp.IS_AUTO_START = false;
            }
        }
    }

    /**
     * Builds a comma-separated list of remoteID:ordinal pairs; two errors give, say, "17:1,42:0".
     * popLVItemError hands the list to the next Download or CloseTrans request.
     */
    private void addToLVItemError(VItem aItem, LVitemErrorTypes aErrorType) {
        if (lVItemError == null)
            lVItemError = new StringBuilder();
        if (lVItemError.length() > 0)
            lVItemError.append(',');
        lVItemError.append(aItem.getRemoteID() + ":" + aErrorType.ordinal());
    }

    /**
     * Pending per-item errors for the server; null means none are pending.
     */
    protected StringBuilder lVItemError = null;

    /**
     * Returns the pending list and clears it, so each error is sent once; gives an empty string
     * when nothing is pending.
     */
    private String popLVItemError() {
        if (lVItemError == null)
            return "";
        String outStr = lVItemError.toString();
        lVItemError = null;
        return outStr;
    }

    private void sendErrorMessage(int what, String errorMessage, int arg1) {
        // The activity handler gets a copy from Message.obtain because a single Message can be
        // queued only once.
        Message message = new Message();
        message.what = what;
        message.arg1 = arg1;
        Bundle data = new Bundle();
        data.putString(HStrings.ERROR_MESSAGE, errorMessage);
        message.setData(data);
        Handler handler = serviceHandler;
        if (handler != null)
            handler.sendMessage(message);
        handler = activityHandler;
        if (handler != null)
            handler.sendMessage(Message.obtain(message));
    }

    /**
     * Composes the token of available space and path for every root and every
     * accessible file path, separated by '|'
     */
    public static String composeFilePaths(String[] filePaths, String[] fileRoots) {
        // Builds entries "freeBytes,*root" for roots and "freeBytes,path" for paths, joined by
        // '|', with free bytes as block size times available blocks. Roots on the SD card count
        // only while it is mounted, other roots always; paths count only on a mounted SD or
        // removable SD and only if the folder exists or may be created. If nothing qualifies, or
        // either array is null, the default token is returned.
        String outStr = "0,*/none";
        if (filePaths == null || fileRoots == null)
            return outStr;

        StringBuilder pathsToken = new StringBuilder();
        for (String root : fileRoots) {
            if (GProp.platformConfig.getExternalStorageState().equals("mounted")
                    || !root.startsWith(GProp.platformConfig.getSdCardPath())) {
                try {
                    // A root that StatFsWrapper rejects is logged and left out of the token.
                    StatFsWrapper statFs = new StatFsWrapper(root);
                    if (pathsToken.length() != 0)
                        pathsToken.append('|');
                    pathsToken.append(statFs.getBlockSize() * statFs.getAvailableBlocks());
                    pathsToken.append(',');
                    pathsToken.append("*" + root);
                } catch (IllegalArgumentException e) {
                    BackupLog.log(Level.WARNING, SyncHandler.class, "composeFilePaths",
                            "unable to compose root path:" + root, e);
                }
            }
        }
        for (String path : filePaths) {
            if ((GProp.platformConfig.getExternalStorageState().equals("mounted")
                    && path.startsWith(GProp.platformConfig.getSdCardPath()))
                    || (GProp.platformConfig.isPathOnExternalRemovableSD(path)
                    && GProp.platformConfig.isExternalRemovableSDMounted())) {
                File dir = new File(path);
                // A missing folder is created only when app properties permit creation for that
                // path, and it is listed only if creation succeeds.
                if (dir.exists() || (GProp.appProperties.isPermittedForCreation(path) && Utils2.altMkdirs(dir))) {
                    try {
                        StatFsWrapper statFs = new StatFsWrapper(path);
                        if (pathsToken.length() != 0)
                            pathsToken.append('|');
                        pathsToken.append(statFs.getBlockSize() * statFs.getAvailableBlocks());
                        pathsToken.append(',');
                        pathsToken.append(path);
                    } catch (IllegalArgumentException e) {
                        BackupLog.log(Level.WARNING, SyncHandler.class, "composeFilePaths",
                                "unable to compose root path:" + path, e);
                    }
                }
            }
        }
        BackupLog.log(Level.INFO, SyncHandler.class, "composeFilePaths",
                "File paths and roots token:\n" + pathsToken.toString());
        if (pathsToken.length() != 0)
            outStr = pathsToken.toString();
        return outStr;
    }

    private void sendEmptyMessage(int what) {
        // Each message goes to the service handler and, when set, the activity handler; the local
        // copies guard against the fields changing during the call.
        Handler handler = serviceHandler;
        if (handler != null)
            handler.sendEmptyMessage(what);
        handler = activityHandler;
        if (handler != null)
            handler.sendEmptyMessage(what);
    }

    private void sendToTarget(int what) {
        sendEmptyMessage(what);
    }

    private void sendToTarget(int what, Object obj) {
        // A separate Message is obtained for each handler, since each Message is bound to one
        // target.
        Handler handler = serviceHandler;
        if (handler != null)
            handler.obtainMessage(what, obj).sendToTarget();
        handler = activityHandler;
        if (handler != null)
            handler.obtainMessage(what, obj).sendToTarget();
    }

    private void sendToTarget(int what, int arg1) {
        sendToTarget(what, arg1, 0);
    }

    private void sendToTarget(int what, int arg1, int arg2) {
        Handler handler = serviceHandler;
        if (handler != null)
            handler.obtainMessage(what, arg1, arg2).sendToTarget();
        handler = activityHandler;
        if (handler != null)
            handler.obtainMessage(what, arg1, arg2).sendToTarget();
    }

    /**
     * Pulls server changes in numbered parts from mobile/sync.aspx. Each response opens with a
     * "part=total" line, followed by items: non-file items are validated and written at once,
     * while file items are gathered into vFileCollection and fetched by DownloadFiles after each
     * part.
     */
    public class Download extends AbstractTransaction {

        public Download(AbstractTransaction.IConnection connectionManager) {
            super("mobile/sync.aspx", connectionManager, 2, false);
        }

        private VItemCollection vItemColl;
        /**
         * Incremented by parseData for each response and compared with the part number the server
         * sends; totalParts is taken from the first response.
         */
        volatile private int currentPart = 0;
        volatile private int totalParts = 1;

        /**
         * Used only to estimate totals when the server sends no X-ITEMSCOUNT header.
         */
        private int itemsPerPage = NetSettings.DOWNLOAD_VITEMS_PER_PACKET;
        private StatCollection<DownloadStat> currentStats = GProp.statistics
                .getStatCollection(DownloadStat.class);

        private DownloadStat currentStat;
        private DownloadStat currentFileStat;

        final private Vector<ProfileItem> processedProfileItems = lastLocalProfile
                .getSelectedItems(backupActionType);
        public VItemCollection vFileCollection = new VItemCollection();

        public void prepareHeadersAndData(
                HttpUrlConnectionWrapper httpUrlConnectionMan) {
            super.prepareHeadersAndData(httpUrlConnectionMan);

            // The part requested is currentPart + 1, the next one not yet processed; luids sends
            // the errors collected while handling the previous part.
            httpUrlConnectionMan.setQueryProperty("heap", "2048");
            httpUrlConnectionMan.setQueryProperty("efs", "500000");
            httpUrlConnectionMan.setQueryProperty("part",
                    Integer.toString(currentPart + 1));
            httpUrlConnectionMan.setQueryProperty("tid", transactionID);
            httpUrlConnectionMan.setQueryProperty("structtype", "0");
            // getRawOffset excludes daylight saving, so the zone is sent as its standard offset.
            httpUrlConnectionMan.setQueryProperty("tz",
                    VItem.VItemTimeZoneFormat.format(TimeZone.getDefault()
                            .getRawOffset()));

            httpUrlConnectionMan.setQueryProperty("luids", popLVItemError());
        }

        boolean isCountsReceivedFromServer = false;
        private final String X_ITEMS_COUNT = "X-ITEMSCOUNT";

        public void postProcessingConnection(
                HttpUrlConnectionWrapper httpUrlConnectionMan) throws Exception {

            try {
                processServerResponce(getServerResponse());

                responceString = getRawResponceString();

                BackupLog.log(Level.INFO, "Received from server: "
                        + responceString);

                // Validates the part numbering and returns the offset just past the header line,
                // where item data starts.
                int offset = parseData(0);

                // Counts are parsed from the first response that carries the header; once
                // received, the flag stays true for later parts.
                isCountsReceivedFromServer = parseDataCounts(httpUrlConnectionMan
                        .getHeaderField(X_ITEMS_COUNT));

                vItemColl = VItemCollection.parse(Field_3.class,
                        Attribute_3.class, BaseValue.class, responceString,
                        offset, GProp.platformConfig.getVitemIgnoredFields());
                if (vItemColl == null) {
                    return;
                }
                if (isStopSyncHandler() || isToStopConnectivity())
                    return;

                // The first item's type, or Contact for an empty part, is used as the collection's
                // type for progress messages.
                vItemColl
                        .setCollectionPreferredType((vItemColl.size() > 0) ? vItemColl
                                .get(0).getContentType()
                                : DBconstans.ContentType.Contact);

                sendToTarget(HWhat.DOWNLOAD_PROGRESS_CHANGE, vItemColl
                        .getCollectionPreferredType().ordinal(), 0);

                currentFileStat = currentStats
                        .getStat(DBconstans.ContentType.File);

                for (VItem aItem : vItemColl) {
                    if (isStopSyncHandler() || isToStopConnectivity())
                        return;
                    currentStat = currentStats.getStat(aItem
                            .getContentType());

                    // Without server counts, each file item raises its type and File totals by one
                    // as it is found, and non-file items set an estimate: itemsPerPage ×
                    // totalParts before the last part, itemsPerPage × (totalParts − 1) + this
                    // part's size on it. With 50 per page and 3 parts, parts 1 and 2 give 150 and
                    // a last part of 20 items gives 120.
                    if (!isCountsReceivedFromServer) {
                        if ((aItem.getContentType().getBitWise() & DBconstans.ContentType.File
                                .getBitWise()) != 0
                                && aItem.getActionType() != DBconstans.ActionType.Delete) {
                            vFileCollection.add(aItem);
                            currentStat.addTotalProgressCount(1);
                            currentFileStat.addTotalProgressCount(1);
                            continue;
                        } else
                            currentStat
                                    .setTotalItemsCount((currentPart < totalParts) ? itemsPerPage
                                            * totalParts
                                            : itemsPerPage
                                            * (totalParts - 1)
                                            + vItemColl.size());

                    } else {
                        // With server counts, totals are already set, so file items are just
                        // deferred to DownloadFiles.
                        if ((aItem.getContentType().getBitWise() & DBconstans.ContentType.File
                                .getBitWise()) != 0
                                && aItem.getActionType() != DBconstans.ActionType.Delete) {
                            vFileCollection.add(aItem);
                            continue;
                        }

                    }
                    // VALID_PROCEED writes the item through the content resolver and, on success,
                    // updates the monitor's db records; a failed write is counted and reported as
                    // UnCommited. For VALID_EXCLUDE_FROM_TOTALS without server counts, the −1 here
                    // cancels the +1 below. VALID_DO_NOT_PROCEED only advances progress.
                    switch (validateVItemDownload(aItem)) {
                        case VALID_PROCEED:
                            boolean processState = GProp.monitor.dbManagment
                                    .processVItem(contentResolver, aItem);
                            if (processState) {
                                GProp.monitor.processDbItemCollectionChange(
                                        aItem, backupActionType, true);
                                currentStat.successfulItemCount++;
                            } else {
                                currentStat.failedItemCount++;
                                addToLVItemError(aItem,
                                        LVitemErrorTypes.UnCommited);
                            }
                            break;
                        case VALID_EXCLUDE_FROM_TOTALS:
                            if (!isCountsReceivedFromServer)
                                currentStat.addProgressItemCount(-1);
                            break;
                        case INVALID:
                            currentStat.failedItemCount++;
                            break;
                        default:
                            break;
                    }
                    // Progress advances for every non-file item, valid or not.
                    currentStat.addProgressItemCount(1);
                    sendToTarget(HWhat.DOWNLOAD_PROGRESS_CHANGE,
                            aItem.getContentType().ordinal(), 0);
                }

                if (isStopSyncHandler())
                    return;

                try {
                    // After the last part, the stat of the last item handled is aligned.
                    if (currentPart == totalParts && currentStat != null) {
                        currentStat.alignProgress(false);
                    }
                } catch (Exception e) {
                    BackupLog.log(Level.WARNING, "Alignment error", e);
                }

            } catch (RetransmitException re) {
                // RetransmitException goes back to the base transaction; any other error stops the
                // sync and reports connectivity without an alert.
                throw re;
            } catch (Exception e) {
                BackupLog.log(Level.SEVERE, "Download failed", e);
                stopSync("Download.postProcessingConnection()");
                sendToTarget(HWhat.ERROR_CONNECTIVITY, HArg1.IGNORE_ERROR_ALERT);
            }

        }

        /**
         * The header lists "type=count" pairs separated by ':'. For "N=12:M=4", type N gets a
         * total of 12 and type M a total of 4, and a type with the File bit also adds its count to
         * the File aggregate. Malformed pairs are skipped silently, and true is returned even if
         * every pair was skipped.
         */
        private boolean parseDataCounts(String firstPartHeader) {
            if (isCountsReceivedFromServer
                    || TextUtils.isEmpty(firstPartHeader))
                return isCountsReceivedFromServer;

            try {
                String[] arrProperties = firstPartHeader.split(":");
                if (arrProperties == null || arrProperties.length <= 0)
                    return false;

                for (String sValue : arrProperties) {
                    try {
                        int separator = sValue.indexOf('=');
                        ContentType tmpContentType = separator < 1 ? null
                                : ContentType.getContentType(Integer
                                .parseInt(sValue.substring(0,
                                        separator)));
                        if (tmpContentType != null) {
                            currentStats
                                    .getStat(tmpContentType)
                                    .setTotalItemsCount(
                                            Integer.parseInt(sValue
                                                    .substring(separator + 1)));
                            if ((tmpContentType.bitWise & ContentType.File.bitWise) != 0)
                                currentStats
                                        .getStat(
                                                DBconstans.ContentType.File)
                                        .addTotalProgressCount(
                                                currentStats.getStat(
                                                        tmpContentType)
                                                        .getTotalItemsCount());

                        }
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        protected int parseData(int offset) throws Exception {

            // The response starts with "P=T": P is this part's number, T the total part count.
            int sepIdx = responceString.indexOf("=", offset);

            currentPart++;

            int tmpCurrentPart = Integer.parseInt(responceString.substring(
                    offset, sepIdx));

            // The server's part number must match the local count, so a part skipped or repeated
            // aborts the download.
            if (currentPart != tmpCurrentPart)
                throw new Exception("Current part value is not synchronized");
            offset = sepIdx + 1;

            int endIdx = responceString.indexOf("\r\n", offset);

            // The total is taken from part 1 and must stay the same in later parts. For a first
            // response "1=3\r\n…", currentPart becomes 1 and totalParts 3.
            if (currentPart == 1)

                totalParts = Integer
                        .parseInt((endIdx == -1 ? responceString
                                .substring(offset) : responceString.substring(
                                offset, endIdx)));
            else if (totalParts != Integer.parseInt((endIdx == -1 ? responceString
                    .substring(offset) : responceString.substring(offset,
                    endIdx))))
                throw new Exception("Total parts value is not synchronized");

            // With no CRLF, endIdx is −1 and the returned offset is 1.
            return endIdx + 2;
        }

        public void connect(boolean longWaitAsyncConnect) {
            // One request per part, then that part's files are downloaded before the next part is
            // asked for; the loop ends after the last part or when connectivity or the sync stops.
            // Any exception stops the sync, and DOWNLOAD_END is sent only when the sync was not
            // stopped.
            sendEmptyMessage(HWhat.DOWNLOAD_START);
            BackupLog.log(Level.INFO, "Prepare for Download");
            try {
                do {
                    super.connect(longWaitAsyncConnect);

                    verifyPermission();

                    if (SyncHandler.this.isStopSyncHandler())
                        break;

                    (new DownloadFiles(vFileCollection)).doConnection();

                } while (!isToStopConnectivity() && !isStopSyncHandler()
                        && currentPart < totalParts);
            } catch (Exception e) {
                BackupLog.log(Level.SEVERE, "Download failed", e);
                stopSync("Download.connect()");
            }
            if (isStopSyncHandler()) {
                return;
            }
            BackupLog.log(Level.INFO, "Finished packet Download");
            sendEmptyMessage(HWhat.DOWNLOAD_END);
        }

        private void checkActionState(VItem aItem) {
            if (GProp.IS_ADVANCED_RESTORE)
                return;
            DbItem tmpDbItem = GProp.monitor.findDBItemByRemoteID(
                    aItem.getContentType(), aItem.getRemoteID());
            if (tmpDbItem != null) {
                if (aItem.getActionType() == DBconstans.ActionType.Insert
                        && tmpDbItem.getActionType() != DBconstans.ActionType.Delete) {
                    aItem.setActionType(DBconstans.ActionType.Update);
                } else if (tmpDbItem.getActionType() == DBconstans.ActionType.Delete) {
                    GProp.monitor.removeDbItem(aItem.getContentType(),
                            tmpDbItem);
                    return;
                } else if (aItem.getLocalID() != tmpDbItem.getLocalID()
                        && aItem.getActionType() == DBconstans.ActionType.Update) {
                    aItem.setActionType(DBconstans.ActionType.Insert);
                }
            }
            if (aItem.getActionType() == DBconstans.ActionType.Insert) {
                aItem.setLocalID(-1);
            }

        }

    }

    /**
     * Downloads the bodies of the gathered file items one at a time through a single DownloadFile.
     * Items whose folder cannot be created, or that do not fit in local free space, are skipped;
     * space failures are also reported as UnCommited with one NOT_ENOUGH_SPACE message per call.
     * The collection is cleared at the end unless the sync stopped first.
     */
    public class DownloadFiles {
        private VItem currentVItem;

        private final StatCollection<DownloadStat> currentStats = GProp.statistics
                .getStatCollection(DownloadStat.class);

        private DownloadStat currentContentStat = null;
        private DownloadStat fileContentStat = null;
        private boolean notEnoughSpace = false;
        private DownloadFile mDownFile = null;
        private VItemCollection vFileCollection;

        public DownloadFiles(VItemCollection aFileCollection) {
            vFileCollection = aFileCollection;
            // The DownloadFile is also made the abortable target, so abortSync cancels the file in
            // flight.
            mLastAbortableTransaction = mDownFile = new DownloadFile(NetSettings.HOST,
                    Integer.parseInt(NetSettings.PORT),
                    "mobile/ChunkFileCommand.ashx");
        }

        public void doConnection() {
            fileContentStat = currentStats
                    .getStat(DBconstans.ContentType.File);
            notEnoughSpace = false;

            for (VItem aItem : vFileCollection) {
                verifyPermission();

                if (stopSyncHandler)
                    return;

                File dir = new File(((VItem.File) aItem.getBodyToken()).getPath());
                if (!dir.exists() && !Utils2.altMkdirs(dir)) {
                    BackupLog.log(Level.WARNING, "Directory is illegal ["
                            + dir.getAbsolutePath() + "]");
                    continue;
                }

                StatFsWrapper statFs = new StatFsWrapper(dir.getAbsolutePath());
                // Free bytes are free blocks × block size; with 100 free blocks of 4096 bytes
                // (409600 bytes), a 500000-byte file is skipped.
                if (statFs.getFreeBlocks() * statFs.getBlockSize() < ((VItem.File) aItem
                        .getBodyToken()).getSize()) {
                    addToLVItemError(aItem, LVitemErrorTypes.UnCommited);
                    if (!notEnoughSpace)
                        sendEmptyMessage(HWhat.DOWNLOAD_ERROR_NOT_ENOUGH_SPACE);
                    notEnoughSpace = true;
                    continue;
                }

                if (stopSyncHandler)
                    return;

                currentContentStat = currentStats.getStat(aItem.getContentType());
                currentVItem = aItem;
                // A failure on one file is logged and the loop moves on; progress counts advance
                // only on success.
                try {
                    mDownFile.performTransaction(aItem, currentContentStat,
                            fileContentStat,
                            statFs.getFreeBlocks() * statFs.getBlockSize());
                    currentContentStat.addProgressItemCount(1);
                    fileContentStat.addProgressItemCount(1);
                } catch (Exception e) {
                    BackupLog.log(Level.SEVERE, "Unable to download file ["
                            + aItem.getFileID() + "]", e);
                }
            }
            vFileCollection.clear();
        }

        public boolean isEnoughSpace() {
            return !notEnoughSpace;
        }
    }

    /**
     * Downloads one file: chunks are streamed into a temporary file until the declared size is
     * written, the item is validated, the temporary file is renamed over the target, the item is
     * recorded in the db, and a final FileDownloadFinished request reports the result. On failure
     * the temporary file and, in most cases, the db record are removed.
     */
    public class DownloadFile extends AbstractFileTransAction {

        /**
         * Stream to the temporary file; non-null only while the chunk loop is writing.
         */
        private FileOutputStream fOS;
        private long writtenData;
        /**
         * Null while chunks are being fetched; once set, the next request becomes the
         * FileDownloadFinished report and chunk handling is skipped.
         */
        private VItemValidityType validity = null;

        public DownloadFile(String aHost, int aPort, String aPage) {
            super(aHost, aPort, aPage);
        }

        /**
         * Resets per-file state so the same object can be reused for the next file; it is called
         * from the finally block of performTransaction.
         */
        protected void initialize() {
            super.initialize();
            fOS = null;
            writtenData = 0;
            validity = null;
        }

        public void performTransaction(VItem aItem,
                                       TransferStat aTStat, TransferStat aFileTStat, long availableSpace)
                throws Exception {
            super.performTransaction(aItem, aTStat, aFileTStat, availableSpace);
            BackupLog.log(Level.INFO, "Starting file download " + aItem.getFileID());

            try {
                try {
                    currentTStat.resetByteCounts();
                    fileTStat.resetByteCounts();
                    VItem.File vFile = (VItem.File) currentVItem.getBodyToken();
                    currentTStat.setItemByteCount(vFile.getSize());
                    fileTStat.setItemByteCount(vFile.getSize());
                    sendToTarget(HWhat.DOWNLOAD_PROGRESS_CHANGE, currentVItem
                            .getContentType().ordinal(), 0);

                    File targetFile = new File(aItem.getFileID());
                    if (!targetFile.getParentFile().exists()
                            && !Utils2.altMkdirs(targetFile.getParentFile()))
                        throw new Exception("Unable to create file dir path");

                    // the same file is already stored locally
                    DbItem fileDbItem = getFileDbItem(aItem);
                    // A file already on disk whose local record matches remote id, path
                    // (case-insensitive) and hash is not fetched again, but it is still validated
                    // and reported.
                    boolean isAlreadyStored = fileDbItem != null
                            && targetFile.exists()
                            && fileDbItem.getRemoteID() == aItem.getRemoteID()
                            && fileDbItem.getFilePath().equalsIgnoreCase(aItem.getFileID())
                            && fileDbItem.getHash() == aItem.getHash();

                    if (!isAlreadyStored) {
                        fOS = new FileOutputStream(file = new File(vFile.getPath()
                                + ".~" + vFile.getName()));
                        // Each doConnection fetches one chunk, handled in
                        // postProcessingConnection; totalSize is −1 until the first response
                        // reports it. A stop ends the loop early, and the size check below then
                        // fails.
                        while (!isStopSyncHandler()
                                && (writtenData < totalSize || totalSize == -1))
                            httpUrlConMan.doConnection(this);

                        // Any mismatch between bytes written and declared size throws, which
                        // deletes the temporary file in the catch block.
                        if (writtenData != ((VItem.File) aItem.getBodyToken()).getSize())
                            throw new Exception(
                                    "File final size is inaccurate this file will be deleted: written data["
                                            + writtenData + "]out of declared ["
                                            + ((VItem.File) aItem.getBodyToken()).getSize() + "]");
                    }

                    if (aItem.getRemoteID() < 0) {
                        throw new Exception("Invalid remote id [" + remoteID + "]");
                    }

                    // The result is kept in the validity field so the report request below carries
                    // it.
                    switch (validity = validateVItemDownload(currentVItem)) {
                        case VALID_PROCEED:
                        case INVALID_KEEP_DB_ITEM:
                            if (!isAlreadyStored && targetFile.exists() && !targetFile.delete())
                                throw new Exception(
                                        "Unable to delete previously stored file related to this vFile ["
                                                + aItem.toString() + "]");
                            // file is set to null after a successful rename so the catch block
                            // cannot delete the renamed target.
                            if (!isAlreadyStored && !file.renameTo(targetFile)) {
                                currentTStat.failedItemCount++;
                                fileTStat.failedItemCount++;
                                throw new Exception("Unable to rename the file ["
                                        + file + "] to [" + targetFile + "]");
                            }
                            // Dates and size are taken from the file actually on disk before the
                            // db write.
                            currentVItem.setLastDateModified(targetFile.lastModified());
                            vFile.setModifiedDate(targetFile.lastModified());
                            vFile.setSize(targetFile.length());
                            if (!GProp.monitor.dbManagment.processVItem(
                                    contentResolver, currentVItem))
                                throw new Exception("Unable to process " + aItem
                                        + " on synced");
                            GProp.monitor.processDbItemCollectionChange(
                                    currentVItem, backupActionType, true);
                            currentTStat.successfulItemCount++;
                            fileTStat.successfulItemCount++;
                            file = null;
                            break;
                        // Failed validation counts the item as failed, takes its bytes out of
                        // progress and throws, so the report request below is not reached.
                        case INVALID:
                            currentTStat.failedItemCount++;
                            fileTStat.failedItemCount++;
                            currentTStat.addProgressByteCount(-writtenData);
                            fileTStat.addProgressByteCount(-writtenData);
                            throw new Exception("VItem validation failed with state: ["
                                    + validity + "] " + currentVItem.toString());
                        // An excluded item is taken out of both progress and totals, and its bytes
                        // out of the byte progress.
                        case VALID_EXCLUDE_FROM_TOTALS:
                            currentTStat.addProgressItemCount(-1);
                            fileTStat.addProgressItemCount(-1);
                            currentTStat.addTotalProgressCount(-1);
                            fileTStat.addTotalProgressCount(-1);
                            currentTStat.addProgressByteCount(-writtenData);
                            fileTStat.addProgressByteCount(-writtenData);
                            break;
                        default:
                            break;
                    }

                    // report the download result to the server
                    httpUrlConMan.doConnection(this);
                } catch (Exception e) {
                    // Unless validation said to keep it, the local record is removed from the
                    // monitor and the database; then the connection is closed and the partly
                    // written temporary file deleted before rethrowing.
                    DbItem dbItem = null;
                    if (!isStopSyncHandler())
                        dbItem = GProp.monitor.findDBItemByRemoteID(
                                aItem.getContentType(), aItem.getRemoteID());
                    try {
                        if (dbItem != null
                                && validity != VItemValidityType.INVALID_KEEP_DB_ITEM) {
                            BackupLog.log(Level.SEVERE, "Removing dbItem: " + dbItem
                                    + " cause of exception ", e);
                            GProp.monitor.removeDbItem(aItem.getContentType(), dbItem);
                            GProp.dbManagment.deleteDbItem(aItem);
                        }
                    } catch (Exception e2) {
                        BackupLog.log(Level.SEVERE,
                                "Unable to remove DbItem data that had not been sent to server");
                    }
                    httpUrlConMan.disconnect();
                    if (fOS != null) {
                        fOS.close();
                        if (file != null && !file.delete())
                            throw new Exception("Unable to delete damaged file");
                    }
                    throw e;
                }
            } finally {
                // The stream is captured before initialize clears fOS, so it can still be closed
                // afterwards.
                FileOutputStream openedStream = fOS;
                initialize();
                if (httpUrlConMan != null)
                    httpUrlConMan.disconnect();
                if (openedStream != null)
                    openedStream.close();
                BackupLog.log(Level.INFO, "Finished file download");
            }
        }

        /**
         * Chunk requests carry the remote id and FileDownloadData; once validity is set, the
         * command becomes FileDownloadFinished with a status, plus on INVALID the notification
         * type ordinal (or −1) and the Base64 of the last message.
         */
        public void prepareHeadersAndData(
                HttpUrlConnectionWrapper aHttpUrlConnectionMan) {
            super.prepareHeadersAndData(aHttpUrlConnectionMan);
            aHttpUrlConnectionMan.setRequestProperty(X_REMOTE_ID,
                    Long.toString(currentVItem.getRemoteID()));
            aHttpUrlConnectionMan.setRequestProperty(X_COMMAND_MESSAGE,
                    "FileDownloadData");
            if (validity != null) {
                aHttpUrlConnectionMan.setRequestProperty(X_COMMAND_MESSAGE,
                        "FileDownloadFinished");
                if (validity == VItemValidityType.INVALID) {
                    aHttpUrlConnectionMan.setRequestProperty(X_STATUS,
                            Integer.toString(Status.FAILURE.ordinal()));
                    aHttpUrlConnectionMan.setRequestProperty(X_ERROR_TYPE,
                            lastNotificationType != null ? Integer
                                    .toString(lastNotificationType.ordinal()) : "-1");
                    if (lastNotificationMessage != null
                            && !lastNotificationMessage.equals("")) {
                        try {
                            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                            Base64_Custom.encode(lastNotificationMessage.getBytes(), encoded);
                            aHttpUrlConnectionMan.setRequestProperty(X_ERROR_MESSAGE,
                                    encoded.toString());
                        } catch (Exception e) {
                            BackupLog.log(Level.SEVERE, "Unable to set error property", e);
                        }
                    }
                } else {
                    aHttpUrlConnectionMan.setRequestProperty(X_STATUS,
                            Integer.toString(Status.SUCCESS.ordinal()));
                }
            }
        }

        public void postProcessingConnection(
                HttpUrlConnectionWrapper aHttpUrlConnectionMan)
                throws Exception {
            // During the report request no chunk is expected, so processing stops after the status
            // is parsed.
            super.postProcessingConnection(aHttpUrlConnectionMan);
            sendEmptyMessage(HWhat.SYNC_IN_PROGRESS);
            if (validity != null)
                return;
            validateStatus();

            long chunkOffset = Long.parseLong(aHttpUrlConnectionMan
                    .getHeaderField(X_CHUNK_OFFSET));
            int chunkSize = Integer.parseInt(aHttpUrlConnectionMan
                    .getHeaderField(X_CHUNK_SIZE));
            // The server's offset must equal the expected one and the body length the announced
            // chunk size; otherwise a RetransmitException asks for the chunk again.
            if (currentChunkOffset != chunkOffset
                    || httpUrlConMan.getContentLength() != chunkSize)
                throw new RetransmitException(
                        "Http content length is unequal to tmpChunkSize");
            // The next chunk is never larger than what remains. With total 10000 and 4096-byte
            // chunks: after the first chunk the offset is 4096 and the next size 4096; after the
            // second, 8192 and 1808.
            currentChunkOffset = chunkOffset + chunkSize;
            totalSize = Long.parseLong(aHttpUrlConnectionMan
                    .getHeaderField(X_TOTAL_SIZE));
            if (totalSize > currentChunkOffset)
                currentChunkSize = Math.min(chunkSize,
                        (int) (totalSize - currentChunkOffset));
            serverFreeSpace = Long.parseLong(aHttpUrlConnectionMan
                    .getHeaderField(X_FREE_SPACE));

            // Bytes are written and counted only after the offset and length checks pass.
            mSecureIO.write(fOS, httpUrlConMan.getInputBuffer());
            writtenData += httpUrlConMan.getInputBuffer().length;
            currentTStat.addProgressByteCount(httpUrlConMan.getInputBuffer().length);
            fileTStat.addProgressByteCount(httpUrlConMan.getInputBuffer().length);
            sendToTarget(HWhat.DOWNLOAD_PROGRESS_CHANGE, currentVItem
                    .getContentType().ordinal(), 0);
        }

        /**
         * Analyze server notification type
         *
         * @return always false, failures are thrown
         */
        private boolean validateStatus() throws Exception {
            // FAILURE and an INVALID_ITEM notification throw; every other case returns false.
            switch (currentStatus) {
                case FAILURE:
                    throw new Exception("Unhandled failure status");
                case SUCCESS_NOTIFICATION:
                    switch (lastNotificationType) {
                        case INVALID_ITEM:
                            throw new Exception("Server sent invalid item state ["
                                    + currentVItem.getFileID() + "] "
                                    + lastNotificationMessage);
                        default:
                            return false;
                    }
                default:
                    return false;
            }
        }
    }

    /**
     * Ends the server transaction and sends any per-item errors still pending; any failure stops
     * the sync.
     */
    public class CloseTrans extends AbstractTransaction {

        public CloseTrans(
                AbstractTransaction.IConnection connectionManager) {
            super("mobile/closeTrans.aspx", connectionManager, 2, false);
        }

        private String lVItemErrorStr = "";

        public void prepareHeadersAndData(
                HttpUrlConnectionWrapper httpUrlConnectionMan) {
            super.prepareHeadersAndData(httpUrlConnectionMan);
            BackupLog.log(Level.INFO, "Prepare for Closing transaction");
            httpUrlConnectionMan.setQueryProperty("tid", transactionID);
            httpUrlConnectionMan.setQueryProperty("luids", popLVItemError());
        }

        public void postProcessingConnection(
                HttpUrlConnectionWrapper httpUrlConnectionMan) throws Exception {
            try {
                processServerResponce(getServerResponse());

                responceString = getResponceString();
            } catch (Exception e) {
                BackupLog.log(Level.SEVERE, "Close Transaction failed", e);
                stopSync("CloseTrans.postProcessingConnection()");
                sendToTarget(HWhat.ERROR_CONNECTIVITY, HArg1.IGNORE_ERROR_ALERT);
            }

        }

        public void connect(boolean longWaitAsyncConnect) {
            try {
                super.connect(longWaitAsyncConnect);
            } catch (Exception e) {
                BackupLog.log(Level.SEVERE, "Close Transaction failed", e);
                stopSync("SyncHandler.connect()");
            }
            BackupLog.log(Level.INFO, "Closed transaction");
        }

    }

    /**
     * Asks the server whether changes are waiting for this device.
     */
    public class CheckDownload extends AbstractTransaction {

        public CheckDownload(
                AbstractTransaction.IConnection connectionManager) {
            super("mobile/check.aspx", connectionManager, 2, false);
        }

        public void prepareHeadersAndData(
                HttpUrlConnectionWrapper httpUrlConnectionMan) {
            super.prepareHeadersAndData(httpUrlConnectionMan);
        }

        private boolean toDownload = false;

        public void postProcessingConnection(
                HttpUrlConnectionWrapper httpUrlConnectionMan) throws Exception {
            BackupLog.log(Level.INFO, "CheckDownload server responce "
                    + getRawResponceString());
            int offset = getRawResponceString().indexOf("=", 0);
            int tmpDownload = Integer.parseInt(getRawResponceString()
                    .substring(0, offset));
            if (tmpDownload == 0)
                toDownload = true;
        }

    }

    /**
     * Opens the server transaction. The request carries thumbnail settings, the profile,
     * directions, action codes, the advanced flag, free-space tokens for image, audio, video and
     * custom folders, and packet limits; the response gives the last backup date, the server's
     * profile, the transaction id, free space and the first-try flag.
     */
    public class StartTrans extends AbstractTransaction {

        public StartTrans(
                AbstractTransaction.IConnection connectionManager) {
            super("mobile/startTrans1.aspx", connectionManager, 2, false);
        }

        public void prepareHeadersAndData(
                HttpUrlConnectionWrapper httpUrlConnectionMan) {
            super.prepareHeadersAndData(httpUrlConnectionMan);

            BackupLog.log(Level.INFO, "Preparing data for StartTrans");

            httpUrlConnectionMan.setRequestProperty("X-ThumbnailFormatType", GProp.platformConfig.getThumbnailImageFileType());
            httpUrlConnectionMan.setRequestProperty("X-ThumbnailMaxHeight", GProp.platformConfig.getThumbnailImageMaxHeight());
            httpUrlConnectionMan.setRequestProperty("X-ThumbnailMaxWidth", GProp.platformConfig.getThumbnailImageMaxWidth());
            try {
                BackupLog.log(Level.INFO, "Staring transaction for action: " + backupActionType.name()
                        + " with profile: " + Long.toHexString(lastLocalProfile.getRawItemStates(backupActionType)));
                String sVal;
                // MediaBackup sends fixed profile and directions values instead of ones derived
                // from the profile; a profile error sends "0".
                if (backupActionType == BackupActionType.MediaBackup)
                    sVal = "9000000FFF000000";
                else
                    sVal = Long.toHexString(lastLocalProfile.getRawItemStates(backupActionType));
                httpUrlConnectionMan.setQueryProperty("profile", sVal);
            } catch (ProfileException e) {
                BackupLog.log(Level.SEVERE, "", e);
                httpUrlConnectionMan.setQueryProperty("profile", "0");
            }

            String sVal = "0999990999000000";
            if (backupActionType == BackupActionType.MediaBackup)
                sVal = "0000000AAA000000";
            httpUrlConnectionMan.setQueryProperty("directions", sVal);

            // Omitted for AUTO operations; Restore sends 6 and 1, every other action 1 and 2.
            if (lastLocalProfile.getOperationType() != DBconstans.OpType.AUTO) {
                httpUrlConnectionMan
                        .setQueryProperty(
                                "backupaction",
                                backupActionType == BackupActionType.Restore ? "6"
                                        : "1");
                httpUrlConnectionMan
                        .setQueryProperty(
                                "restoreaction",
                                backupActionType == BackupActionType.Restore ? "1"
                                        : "2");
            }
            // MediaBackup sends 2; other actions send 1 or 0 from isAdvancedRestore.
            String dummy = isAdvancedRestore ? "1" : "0";
            if (backupActionType == BackupActionType.MediaBackup)
                dummy = "2";
            httpUrlConnectionMan.setQueryProperty("advanced", dummy);
            httpUrlConnectionMan
                    .setQueryProperty("image", composeFilePaths(
                            GProp.platformConfig.getImageFilePaths(),
                            GProp.platformConfig.getImageFileRoots()));
            httpUrlConnectionMan
                    .setQueryProperty("audio", composeFilePaths(
                            GProp.platformConfig.getAudioFilePaths(),
                            GProp.platformConfig.getAudioFileRoots()));
            httpUrlConnectionMan
                    .setQueryProperty("video", composeFilePaths(
                            GProp.platformConfig.getVideoFilePaths(),
                            GProp.platformConfig.getVideoFileRoots()));
            httpUrlConnectionMan
                    .setQueryProperty("custom", composeFilePaths(
                            GProp.appProperties.mCustomFolders.getFilePaths(),
                            GProp.appProperties.mCustomFolders.getRoots()));
            if (isFastBackup)
                httpUrlConnectionMan.setQueryProperty("fastbackup", "1");

            httpUrlConnectionMan.setQueryProperty("DnPktItmCnt", String.valueOf(NetSettings.DOWNLOAD_VITEMS_PER_PACKET));
            httpUrlConnectionMan.setQueryProperty("DnPktSize", String.valueOf(NetSettings.DOWNLOAD_VITEMS_PACKET_SIZE));
        }

        public void postProcessingConnection(
                HttpUrlConnectionWrapper httpUrlConnectionMan) throws Exception {
            try {
                processServerResponce(getServerResponse());

                responceString = getRawResponceString();

                // Each parser returns the offset where the next one starts, so the order of these
                // calls must match the order of the response.
                parseFileChuckLimits(httpUrlConnectionMan.getHeaderField("X-CHUNK-LIMITS"));

                int offset = parseData(parseDate(0));

                offset = parseFS(responceString, offset);

                parseFirstTray(offset);

                BackupLog.log(Level.INFO, "Parsed data for StartTrans");
            } catch (RetransmitException re) {
                throw re;
            } catch (Exception e) {
                BackupLog.log(Level.SEVERE, "Unable to get transaction response", e);
                sendToTarget(HWhat.ERROR_CONNECTIVITY, HArg1.SHOW_ERROR_ALERT);
                stopSync("StartTrans.postProcessingConnection()");
            }
        }

        /**
         * Parses "min,max" from X-CHUNK-LIMITS; positive values override NetSettings for the rest
         * of the app. The low-memory size is lowered to the minimum when it exceeds it, and the
         * maximum is raised to the minimum when below it: "65536,32768" gives both MIN and MAX
         * 65536.
         */
        private void parseFileChuckLimits(String chuckLimits) {
            if (TextUtils.isEmpty(chuckLimits))
                return;

            String[] limits = chuckLimits.split(",");
            if (limits == null || limits.length <= 1)
                return;

            try {
                int limit1 = Integer.parseInt(limits[0].trim());
                int limit2 = Integer.parseInt(limits[1].trim());

                if (limit1 > 0)
                    NetSettings.MIN_FILE_BUFFER_SIZE = limit1;

                if (limit2 > 0)
                    NetSettings.MAX_FILE_BUFFER_SIZE = limit2;

                if (NetSettings.MIN_FILE_BUFFER_SIZE < NetSettings.LOW_MEMORY_FILE_BUFFER_SIZE)
                    NetSettings.LOW_MEMORY_FILE_BUFFER_SIZE = NetSettings.MIN_FILE_BUFFER_SIZE;
                if (NetSettings.MIN_FILE_BUFFER_SIZE > NetSettings.MAX_FILE_BUFFER_SIZE)
                    NetSettings.MAX_FILE_BUFFER_SIZE = NetSettings.MIN_FILE_BUFFER_SIZE;

            } catch (Exception e) {
                BackupLog.log(Level.WARNING, "parse file chuck limits failed.", e);
            }
        }

        /**
         * The first line holds the last backup date; with no CRLF the offset is returned
         * unchanged, and a date that fails to parse is logged and its line skipped.
         */
        private int parseDate(int offset) {
            int endIdx = responceString.indexOf("\r\n", offset);
            if (endIdx == -1)
                return offset;
            try {
                lastBackupDate = VItem.VItemDateFormat.parse(
                        responceString.substring(offset, endIdx)).getTime();
            } catch (ParseException e) {
                BackupLog.log(Level.WARNING, "unable to parse date", e);
            }
            return endIdx + 2;
        }

        protected int parseData(int offset) {

            // retrieves Profile
            int sepIdx = responceString.indexOf("=");
            // Text before '=' is the server's profile in hex, applied to lastLocalProfile; text
            // after it up to CRLF is the transaction id. For "1F=abc\r\n" the profile becomes 0x1F
            // and the id "abc".
            String tmpProfile = responceString.substring(offset, sepIdx);
            BackupLog.log(Level.INFO, "retrieved profile from server: ["
                    + tmpProfile + "]");
            lastLocalProfile.setProfileStates(Utils.hexStr2Long(tmpProfile),
                    backupActionType);
            BackupLog.log(Level.INFO, "processed servers profile: ["
                    + String.valueOf(lastLocalProfile) + "]");
            offset = sepIdx + 1;

            // retrieves Transaction ID
            int endIdx = responceString.indexOf("\r\n", offset);
            transactionID = responceString.substring(offset, endIdx);

            return endIdx + 2;
        }

        protected int parseFirstTray(int offset) {
            int endIdx = responceString.indexOf("=", offset);
            String tmpVal = null;
            try {
                tmpVal = responceString.substring(offset, endIdx);

                // A value of "1" drops local sync data through GProp.dropSyncData; a parse failure
                // is only logged. The returned offset is past the line.
                if (tmpVal.equals("1"))
                    GProp.dropSyncData(NetSettings.profile != NetSettings.ProfileName.PELE);

            } catch (Exception e) {
                BackupLog.log(Level.SEVERE,
                        "Unable to parse or commit First Try", e);
            }
            endIdx = responceString.indexOf("\r\n", offset);
            return endIdx + 2;
        }

    }

    /**
     * Uploads file bodies smallest first across image, audio and video collections, one at a time
     * through a single UploadFile.
     */
    public class UploadFiles {
        private VItem currentVItem = null;
        private VItem.File currentVFile = null;

        private final StatCollection<UploadStat> currentStats = GProp.statistics
                .getStatCollection(UploadStat.class);

        private UploadStat currentContentStat = null;
        private UploadStat fileContentStat = null;
        private UploadFile mUpFile = new UploadFile(NetSettings.HOST,
                Integer.parseInt(NetSettings.PORT),
                "mobile/ChunkFileCommand.ashx");

        public void doConnection() {
            mLastAbortableTransaction = mUpFile;
            sendToTarget(HWhat.UPLOAD_START, ContentType.File.ordinal(), 0);
            try {
                fileContentStat = currentStats
                        .getStat(DBconstans.ContentType.File);

                // Leaves only file collections in GProp.monitor.vItemCollections, each sorted
                // ascending, which getNextVItemFromCollections relies on.
                filterAndSortVItemCollections();
                // Upload stops after 5 consecutive failed transfers.
                ConsecutiveCounter counter = new ConsecutiveCounter(
                        ConsecutiveCounter.CounterType.Fails, 5);
                boolean fireFullDeviceMemoryMsg = false;

                while ((currentVItem = getNextVItemFromCollections()) != null) {
                    verifyPermission();

                    if (stopSyncHandler)
                        return;
                    boolean currentVItemUploaded = false;
                    boolean limitExceeded = false;

                    try {
                        currentVFile = (VItem.File) currentVItem.getBodyToken();

                        currentContentStat = currentStats
                                .getStat(currentVItem.getContentType());

                        // Warns once per run when a single file is at least as large as the
                        // server's free space; the upload is still attempted.
                        if (!fireFullDeviceMemoryMsg
                                && currentVFile.getSize() >= GProp.appProperties
                                .getServerFreeSpace()) {
                            sendEmptyMessage(HWhat.UPLOAD_ERROR_INSUFFICIENT_SPACE);
                            fireFullDeviceMemoryMsg = true;
                        }
                        currentContentStat.setProgressByteCount(0);
                        fileContentStat.setProgressByteCount(0);

                        currentContentStat.setItemByteCount(currentVFile
                                .getSize());
                        fileContentStat.setItemByteCount(currentVFile.getSize());

                        // A limit of 0 means no size limit; larger files are counted failed and
                        // limit-exceeded without any transfer and without touching the failure
                        // counter.
                        if (GProp.MAX_FILE_SIZE_TO_UPLOAD == 0
                                || currentVFile.getSize() < GProp.MAX_FILE_SIZE_TO_UPLOAD) {
                            try {
                                BackupLog.log(Level.INFO,
                                        "Uploading file: "
                                                + currentVItem.getFileID());

                                mUpFile.performTransaction(currentVItem,
                                        currentContentStat,
                                        fileContentStat,
                                        GProp.appProperties
                                                .getServerFreeSpace());
                                // After a successful transfer the item, now carrying its remote
                                // id, is recorded in the monitor's db records.
                                GProp.monitor.processDbItemCollectionChange(currentVItem, backupActionType, false);

                                currentVItemUploaded = true;
                                counter.succeeded();
                            } catch (Exception e) {
                                counter.failed();
                                BackupLog.log(Level.SEVERE, "File upload connection error", e);
                                currentContentStat.setItemByteCount(0);
                            }
                        } else
                            limitExceeded = true;
                    } catch (ClassCastException cce) {
                        BackupLog.log(Level.SEVERE,
                                "Unable to collect file type VItem", cce);
                    } catch (Exception e) {
                        BackupLog.log(Level.SEVERE, "Unknown Error", e);
                    }
                    if (currentVItemUploaded) {
                        currentContentStat.successfulItemCount++;
                        fileContentStat.successfulItemCount++;
                    } else {
                        currentContentStat.failedItemCount++;
                        fileContentStat.failedItemCount++;
                        if (limitExceeded) {
                            currentContentStat.limitExceededItemCount++;
                            fileContentStat.limitExceededItemCount++;
                        } else if (counter.isLimitExceeded()) {
                            // Checked only for items that failed for reasons other than the size
                            // limit; returning here skips the final alignment and UPLOAD_END.
                            BackupLog.log(Level.SEVERE,
                                    "Uploading files stopped because of "
                                            + counter.getCount()
                                            + " consecutive fails.");
                            return;
                        }
                    }
                    currentContentStat.addProgressItemCount(1);
                    fileContentStat.addProgressItemCount(1);
                    sendToTarget(HWhat.UPLOAD_PROGRESS_CHANGE,
                            currentVItem.getContentType().ordinal(), 0);
                }

                // Progress is aligned once all items have been handled.
                currentStats.alignProgresses(true, true);
                sendToTarget(HWhat.UPLOAD_END, ContentType.File.ordinal(), 0);

            } catch (Exception e) {
                BackupLog.log(Level.SEVERE, "Critical error no file could be uploaded", e);
                stopSync("UploadFiles.doConnection()");
                sendToTarget(HWhat.ERROR_CONNECTIVITY, HArg1.IGNORE_ERROR_ALERT);
            }

        }

    }

    /**
     * Uploads one file: a FileUploadInfo request first (chunk offset −1, form-encoded), then the
     * file is read in chunks and each is posted as FileUploadData with the server's file id, a
     * chunk id and a CRC. A timeout retries the same bytes with a smaller read size, up to
     * maxRetransmits; an ITEM_ALREADY_EXIST or INVALID_ITEM notification ends the loop early. The
     * remote id from the final response becomes the item's remote id.
     */
    public class UploadFile extends AbstractFileTransAction {

        boolean mUseFileID = true;
        String mFileIdGUID = "";
        /**
         * Counts chunks of the current file from 1; rolled back on a timeout so a retry reuses the
         * same id.
         */
        int mChunkId = 0;
        /**
         * Buffer sizes come from provisioning; the read size grows or shrinks in steps of 1 MiB.
         */
        UploadBufferHelper uploadBufferHelper = new UploadBufferHelper(
                GProp.pProvisioning.getNetworkLowMemoryFileBufferSize(),
                GProp.pProvisioning.getNetworkMinFileBufferSize(),
                GProp.pProvisioning.getNetworkMaxFileBufferSize(), 1 * 1024 * 1024);

        /**
         * Owns the input stream and one reusable buffer. The read size starts at the minimum,
         * grows by one step after each successful chunk until the maximum or the first failure,
         * after which growth is frozen, and shrinks by one step on each failure. Bytes from a
         * failed attempt are kept so the same data is sent again.
         */
        private class UploadBufferHelper {
            private byte[] buffer, tmpBuffer;
            private FileInputStream fIS;

            private int bufferDataLength, tmpBufferDataLength;
            /**
             * fileOffset
             */
            private long fileOffset = 0;
            private File file;

            private int maxBufferSize = 0;
            /**
             * Bytes asked for per chunk; kept across files, only clamped to the new buffer size in
             * setDataSource.
             */
            private int maxReadSize;
            private boolean freezeReadSize = false;
            private final int MIN_CHUNK_SIZE;
            private final int MAX_CHUNK_SIZE;
            private final int CHUNK_STEPPER;
            private final int LOW_MEMORY_CHUCK_SIZE;

            public UploadBufferHelper(final int aLOW_MEMORY_CHUCK_SIZE,
                                      final int aMIN_CHUNK_SIZE,
                                      final int aMAX_CHUNK_SIZE, final int aCHUNK_STEPPER) {

                LOW_MEMORY_CHUCK_SIZE = aLOW_MEMORY_CHUCK_SIZE;

                MIN_CHUNK_SIZE = aMIN_CHUNK_SIZE;

                MAX_CHUNK_SIZE = aMAX_CHUNK_SIZE;

                CHUNK_STEPPER = aCHUNK_STEPPER;

                maxReadSize = MIN_CHUNK_SIZE;

                tmpBuffer = null;
                tmpBufferDataLength = 0;
            }

            /**
             * Opens the stream and picks the buffer size as the smaller of the maximum and the
             * best size the platform allows; the read size is clamped so a read never overruns the
             * buffer.
             */
            public void setDataSource(File aFile) throws FileNotFoundException {
                file = aFile;
                fIS = new FileInputStream(file);

                /**
                 * Get best size from fetch size and the User default value
                 */
                maxBufferSize = Math.min(MAX_CHUNK_SIZE,
                        Utils.getBestSize(LOW_MEMORY_CHUCK_SIZE, MAX_CHUNK_SIZE));

                /**
                 * buffer size must be equal to or greater than maxReadSize,
                 * because will discard bytes
                 */
                maxReadSize = Math.min(maxReadSize, maxBufferSize);

                buffer = null;
                fileOffset = 0;
                bufferDataLength = 0;

                tmpBuffer = null;
                tmpBufferDataLength = 0;
            }

            public long getFileOffset() {
                return fileOffset;
            }

            public int getBufferDataLength() {
                return bufferDataLength;
            }

            public byte[] getBuffer() {
                return buffer;
            }

            public int geBufferLength() {
                return buffer != null ? buffer.length : 0;
            }

            public int getMaxBufferSize() {
                return maxBufferSize;
            }

            public void setMaxBufferSize(int maxSize) {
                maxBufferSize = maxSize;
            }

            /**
             * Drops the buffers and stream; called after each file and from initialize.
             */
            public void close() {
                fileOffset = 0;
                buffer = null;
                tmpBuffer = null;
                bufferDataLength = 0;
                tmpBufferDataLength = 0;
                try {
                    if (fIS != null)
                        fIS.close();
                } catch (Exception e) {
                }
                fIS = null;
                file = null;

                maxBufferSize = 0;
            }

            public boolean read() throws IOException {
                /**
                 * Create buffer
                 */
                if (buffer == null) {

                    // The buffer is allocated on first read; if that runs out of memory the size
                    // is recomputed and allocation retried once.
                    try {

                        buffer = new byte[getMaxBufferSize()];

                    } catch (OutOfMemoryError e) {

                        setMaxBufferSize(Math.min(MAX_CHUNK_SIZE, Utils.getBestSize(LOW_MEMORY_CHUCK_SIZE, MAX_CHUNK_SIZE)));

                        buffer = new byte[getMaxBufferSize()];
                    }
                } else {

                    /**
                     * fetch size cannot exceed buffer length, because will discard bytes
                     */
                    int bLen = 0;
                    bLen = buffer.length;
                }

                // A chunk is the smallest of the read size, the buffer length and the platform's
                // best size.
                int rLen = Math.min(
                        maxReadSize,
                        Math.min(geBufferLength(),
                                Utils.getBestSize(LOW_MEMORY_CHUCK_SIZE, MAX_CHUNK_SIZE)));

                int pendingLength;
                /**
                 * If failed buffer is not empty, read tmpBufferDataLength bytes
                 */
                if (tmpBuffer != null && tmpBufferDataLength > 0) {
                    // Bytes kept from a failed attempt are served first; if they fill the chunk,
                    // no file read happens.
                    pendingLength = Math.min(tmpBufferDataLength, rLen);
                    bufferDataLength = pendingLength;
                    /**
                     * If completely fill the buffer return true
                     */
                    if (tmpBufferDataLength >= rLen) {
                        fileOffset += bufferDataLength;
                        return true;
                    }
                    /**
                     * Read the remaining data
                     */
                    rLen -= pendingLength;
                } else {
                    tmpBuffer = null;
                    pendingLength = 0;
                }

                // Reads the rest of the chunk after the kept bytes. Example with nothing kept:
                // rLen 65536, the read returns 40000, so bufferDataLength is 40000 and fileOffset
                // grows by 40000.
                bufferDataLength = SyncHandler.this.mSecureIO.read(fIS, buffer,
                        pendingLength, rLen);

                if (pendingLength > 0) {
                    // With kept bytes, end of stream still yields a chunk made of those bytes
                    // alone.
                    if (bufferDataLength == -1)
                        bufferDataLength = 0;
                    bufferDataLength += pendingLength;
                }

                // −1 with nothing kept means end of file and ends the upload loop.
                if (bufferDataLength != -1) {
                    fileOffset += bufferDataLength;
                    return true;
                }
                return false;
            }

            /**
             * CRC-32 over the valid bytes only, sent as eight hex digits with each chunk.
             */
            public int calcCrc32() {
                return buffer != null ? Crc32.calculate(buffer, 0,
                        bufferDataLength) : 0;
            }

            /**
             * Remembers the buffer for a retry, shrinks the read size, freezes growth and moves
             * fileOffset back so the same data is read again.
             */
            public void failed() {
                /*
                 * Retry with same buffer data
                 * bufferDataLength could be 0 before connection error happens
                 * using the last read buffer
                 */
                tmpBuffer = buffer;
                if (tmpBufferDataLength <= 0)
                    tmpBufferDataLength = bufferDataLength;
                decFetchSize();
                fileOffset -= getBufferDataLength();
            }

            /**
             * Moves any kept bytes left after this chunk to the front of the buffer, lowers the
             * kept count and lets the read size grow.
             */
            public void success() {
                // Copy failed data to buffer
                if (tmpBufferDataLength > 0 && tmpBuffer != null) {
                    try {
                        System.arraycopy(tmpBuffer, bufferDataLength, buffer, 0,
                                tmpBuffer.length - bufferDataLength);
                    } catch (Exception e) {
                        BackupLog.log(Level.WARNING, "array copy exception ", e);

                    }
                }
                tmpBufferDataLength -= bufferDataLength;
                if (tmpBufferDataLength <= 0) {
                    tmpBuffer = null;
                    tmpBufferDataLength = 0;
                }

                // Re-size MIN_CHUNK_SIZE <= X <= MAX_CHUNK_SIZE
                incFetchSize();

            }

            /**
             * Never goes below the minimum and freezes growth for the rest of the helper's life.
             */
            public void decFetchSize() {
                maxReadSize -= CHUNK_STEPPER;
                if (maxReadSize < MIN_CHUNK_SIZE)
                    maxReadSize = MIN_CHUNK_SIZE;
                freezeReadSize = true;

            }

            /**
             * Grows only while the file is larger than the current read size, capped at the
             * maximum.
             */
            public void incFetchSize() {
                if (!freezeReadSize) {
                    if (file != null && file.length() > maxReadSize) {
                        maxReadSize += CHUNK_STEPPER;
                    }
                    /**
                     * Set max fetch size with maximum value if need
                     */
                    if (maxReadSize > MAX_CHUNK_SIZE) {
                        maxReadSize = MAX_CHUNK_SIZE;
                    }
                }
            }
        }

        public UploadFile(String aHost, int aPort, String aPage) {
            super(aHost, aPort, aPage);
        }

        /**
         * The base constructor calls this before the fields of this subclass are initialised, so
         * uploadBufferHelper can still be null here. An offset of −1 marks the info phase for the
         * next file.
         */
        protected void initialize() {
            super.initialize();
            if (uploadBufferHelper != null)
                uploadBufferHelper.close();
            currentChunkOffset = -1;
            mFileIdGUID = "";
            mChunkId = 0;
        }

        public void performTransaction(VItem aItem,
                                       TransferStat aTStat, TransferStat aFileTStat, long availableSpace)
                throws Exception {
            super.performTransaction(aItem, aTStat, aFileTStat, availableSpace);
            BackupLog.log(Level.INFO, "Starting file upload " + aItem.getFileID());

            boolean isUploadFinished = false;
            try {
                // The file id is the local path of the file to upload.
                uploadBufferHelper.setDataSource((file = new File(aItem
                        .getFileID())));
                currentTStat.setProgressByteCount(0);
                fileTStat.setProgressByteCount(0);
                totalSize = file.length();
                httpUrlConMan.setQueryProperty("file", aItem.toString());
                httpUrlConMan.doConnection(this);
                // If the info response already reports the item as existing or invalid, no chunks
                // are sent.
                if (!validateStatus()) {
                    currentChunkSize = uploadBufferHelper.getMaxBufferSize();
                    sendToTarget(HWhat.UPLOAD_PROGRESS_CHANGE, aItem
                            .getContentType().ordinal(), 0);

                    // retransmits of the current chunk
                    int retransmits = 0;
                    while (uploadBufferHelper.read()) {
                        if (SyncHandler.this.isStopSyncHandler()) {
                            throw new IOException(
                                    "File upload had been canceled"
                                            + (!isToAbort ? "." : " by user."));
                        }
                        currentChunkSize = uploadBufferHelper
                                .getBufferDataLength();
                        // Chunk ids are numbered before the request and decremented again on a
                        // timeout.
                        mChunkId++;
                        try {
                            // A timeout marks the chunk failed and retries it, giving up after
                            // maxRetransmits; any other exception ends the upload.
                            retransmits = httpUrlConMan.doConnection(this, retransmits, true);
                            if (SyncHandler.this.isStopSyncHandler()) {
                                throw new IOException(
                                        "File upload had been canceled"
                                                + (!isToAbort ? "."
                                                : " by user."));
                            }
                            uploadBufferHelper.success();
                        } catch (TimeoutException e) {
                            mChunkId--;
                            uploadBufferHelper.failed();
                            if (retransmits >= httpUrlConMan.maxRetransmits)
                                throw e;
                            retransmits++;
                            continue;
                        } catch (Exception e) {
                            throw e;
                        }
                        // A notification on a chunk response ends the upload early, without
                        // counting that chunk's bytes.
                        if (validateStatus())
                            break;

                        currentTStat.addProgressByteCount(uploadBufferHelper
                                .getBufferDataLength());
                        fileTStat.addProgressByteCount(uploadBufferHelper
                                .getBufferDataLength());

                        sendToTarget(HWhat.UPLOAD_PROGRESS_CHANGE, aItem
                                .getContentType().ordinal(), 0);
                        retransmits = 0;
                    }
                }

                // remoteID comes from the final response; a value below 0, including a missing
                // header, fails the upload.
                aItem.setRemoteID(remoteID);

                if (aItem.getRemoteID() < 0) {
                    throw new Exception("Invalid remote id [" + remoteID
                            + "]");
                }
                isUploadFinished = true;
            } catch (Exception e) {
                if (httpUrlConMan != null)
                    httpUrlConMan.disconnect();
                throw e;
            } finally {
                // The stream is closed and state reset whether the upload succeeded or not.
                if (uploadBufferHelper != null)
                    uploadBufferHelper.close();
                initialize();
                BackupLog.log(Level.INFO, "File [" + aItem.getFileID() + "]  upload "
                        + (isUploadFinished ? "finished" : "failed"));
            }
        }

        /**
         * Analyze server notification type
         *
         * @return true to validate status failed
         */
        private boolean validateStatus() throws Exception {
            // Returns true for ITEM_ALREADY_EXIST and INVALID_ITEM notifications, which end the
            // upload; FAILURE throws.
            switch (currentStatus) {
                case FAILURE:
                    throw new Exception("Unhandled failure status");
                case SUCCESS_NOTIFICATION:
                    switch (lastNotificationType) {
                        case ITEM_ALREADY_EXIST:
                            BackupLog.log(
                                    Level.INFO,
                                    "Item already exist ["
                                            + currentVItem.getFileID()
                                            + "] " + lastNotificationMessage);
                            break;
                        case INVALID_ITEM:
                            BackupLog.log(
                                    Level.WARNING,
                                    "Item is invalid ["
                                            + currentVItem.getFileID()
                                            + "] " + lastNotificationMessage);
                            break;
                        default:
                            return false;
                    }
                    return true;
                default:
                    return false;
            }
        }

        /**
         * The info request at offset −1 is form-encoded; chunk requests are raw octet streams.
         */
        public void prepareConnection(HttpUrlConnectionWrapper connectionMan) {
            super.prepareConnection(connectionMan);
            /*
             * currentChunkOffset == -1 - File Upload Info
             * currentChunkOffset > -1 - File Upload Chuck
             */
            if (currentChunkOffset != -1)
                connectionMan.mContentType = "application/octet-stream";
            else
                connectionMan.mContentType = "application/x-www-form-urlencoded;charset=UTF-8";
        }

        public void prepareHeadersAndData(
                HttpUrlConnectionWrapper aHttpUrlConnectionMan) {
            super.prepareHeadersAndData(aHttpUrlConnectionMan);
            aHttpUrlConnectionMan.setRequestProperty(X_COMMAND_MESSAGE,
                    currentChunkOffset == -1 ? "FileUploadInfo"
                            : "FileUploadData");
            // The info request asks the server for a file id; chunks carry id, chunk id and CRC
            // only once the server has returned an id.
            if (mUseFileID) {
                if (currentChunkOffset == -1)
                    aHttpUrlConnectionMan.setRequestProperty("X-USEFILEID", "1");
                else if (!Utils.isNullOrEmpty(mFileIdGUID)) {
                    aHttpUrlConnectionMan.setRequestProperty("X-FILEID",
                            mFileIdGUID);
                    aHttpUrlConnectionMan.setRequestProperty("X-CHUNKID",
                            Integer.toString(mChunkId));
                    aHttpUrlConnectionMan.setRequestProperty("X-CHUNK-CRC", String.format("%08X", uploadBufferHelper.calcCrc32()));
                }
            }

            // In the info phase the buffer has not been allocated yet, so the body is empty.
            aHttpUrlConnectionMan.setOutputBuffer(
                    uploadBufferHelper.getBuffer(), 0,
                    uploadBufferHelper.getBufferDataLength());
        }

        public void postProcessingConnection(
                HttpUrlConnectionWrapper aHttpUrlConnectionMan)
                throws Exception {
            super.postProcessingConnection(aHttpUrlConnectionMan);
            sendEmptyMessage(HWhat.SYNC_IN_PROGRESS);
            try {
                // A FAILURE status on a chunk asks for the chunk to be sent again.
                if (currentStatus == Status.FAILURE) {
                    throw new RetransmitException(
                            "Received an error status: "
                                    + currentStatus
                                    + " with status type: "
                                    + lastNotificationType
                                    + " with message: "
                                    + lastNotificationMessage);
                }

                if (currentStatus == Status.SUCCESS_NOTIFICATION
                        && lastNotificationType == ServerNotificationType.TEMPORARY_ERROR) {
                    return;
                }

                // The info reply moves the offset from −1 to 0; each chunk reply adds its size, so
                // 4096-byte chunks give 0, 4096, 8192.
                currentChunkOffset += currentChunkOffset == -1 ? 1
                        : currentChunkSize;
                if (mUseFileID
                        && !Utils.isNullOrEmpty(aHttpUrlConnectionMan
                        .getHeaderField("X-FILEID"))) {
                    mFileIdGUID = aHttpUrlConnectionMan
                            .getHeaderField("X-FILEID");
                }
                /**
                 * Check if there is sufficient free space on server side
                 */
                if (aHttpUrlConnectionMan.getHeaderField("X-FreeSpace") != null
                        && aHttpUrlConnectionMan.getHeaderField("X-FreeSpace")
                        .trim().length() > 0) {
                    // The upload fails when the server has less free space than the bytes not yet
                    // sent, that is the file size minus fileOffset.
                    serverFreeSpace = Long.parseLong(aHttpUrlConnectionMan
                            .getHeaderField("X-FreeSpace"));
                    if (currentStatus == Status.SUCCESS
                            && serverFreeSpace < ((VItem.File) currentVItem
                            .getBodyToken()).getSize()
                            - uploadBufferHelper.getFileOffset()) {
                        sendEmptyMessage(HWhat.UPLOAD_ERROR_INSUFFICIENT_SPACE);
                        throw new Exception(
                                "Insufficient space on server: space left ["
                                        + serverFreeSpace
                                        + "] space required ["
                                        + (((VItem.File) currentVItem
                                        .getBodyToken()).getSize() - uploadBufferHelper
                                        .getFileOffset()) + "]");
                    }
                }

                // At the end of the file, or when the item already exists, the remote id is taken
                // from the header (−1 if missing) and the server's free space is saved.
                if (currentChunkOffset == totalSize
                        || (currentStatus == Status.SUCCESS_NOTIFICATION && lastNotificationType == ServerNotificationType.ITEM_ALREADY_EXIST)) {
                    if (aHttpUrlConnectionMan.getHeaderField("X-RemoteID") != null
                            && aHttpUrlConnectionMan.getHeaderField("X-RemoteID").trim().length() > 0)
                        remoteID = Long.parseLong(aHttpUrlConnectionMan
                                .getHeaderField("X-RemoteID"));
                    else
                        remoteID = -1;
                    // Set server available space
                    GProp.appProperties.setServerFreeSpace(serverFreeSpace);
                } else if (currentStatus == Status.SUCCESS) {
                    // Server change chunk size
                    try {
                        // Otherwise the server may shrink the chunk size, never below 128 bytes; a
                        // missing or bad header is only logged.
                        currentChunkSize = Math.max(
                                128, Math.min(
                                currentChunkSize, Integer
                                        .parseInt(aHttpUrlConnectionMan
                                                .getHeaderField("X-ChunkSize"))));
                    } catch (Exception e) {
                        BackupLog.log(Level.WARNING, "Unable to parse header field X_CHUNK_SIZE", e);
                    }
                }
            } catch (Exception e) {
                BackupLog.log(
                        Level.SEVERE,
                        "Unable to process responce on file chunk upload offset ["
                                + uploadBufferHelper.getFileOffset()
                                + "] of file id [" + currentVItem.getFileID()
                                + "]", e);
                throw e;
            }
        }
    }

    /**
     * Base for chunked file transfers: holds the connection wrapper, the header names, per-file
     * state that initialize resets, the offset, size and total headers of each request, and the
     * parsing of the X-Status reply.
     */
    public abstract class AbstractFileTransAction implements
            HttpUrlConnectionWrapper.ConnectionListener, AbortableTransaction {
        protected final HttpUrlConnectionWrapper httpUrlConMan = new HttpUrlConnectionWrapper(
                2, false);
        public final static String X_REMOTE_ID = "X-RemoteID";
        public final static String X_FILENAME = "X-FileName";
        public final static String X_TOTAL_SIZE = "X-TotalSize";
        public final static String X_CHUNK_OFFSET = "X-ChunkOffset";
        public final static String X_CHUNK_SIZE = "X-ChunkSize";
        public final static String X_COMMAND_MESSAGE = "X-Command";
        public final static String X_STATUS = "X-Status";
        public final static String X_ERROR_TYPE = "X-ErrorType";
        public final static String X_ERROR_MESSAGE = "X-ErrorMessage";
        public final static String X_FREE_SPACE = "X-FreeSpace";
        public final static String X_USE_FILEID = "X-USEFILEID";
        public final static String X_FILEID = "X-FILEID";
        public final static String X_CHUNKID = "X-CHUNKID";
        public final static String X_CHUNK_CRC = "X-CHUNK-CRC";

        /**
         * Per-file transfer state, reset by initialize after each file.
         */
        protected long remoteID;
        protected long currentChunkOffset;
        protected int currentChunkSize;
        protected long totalSize;
        protected long serverFreeSpace;
        protected File file;
        protected Status currentStatus;
        protected String lastNotificationMessage;
        protected ServerNotificationType lastNotificationType;

        protected AbstractFileTransAction(String host, int port, String page) {
            httpUrlConMan.mHost = host;
            httpUrlConMan.mPort = port;
            httpUrlConMan.mPage = page;
            initialize();
        }

        /**
         * Offsets start at 0 and total size at −1, which the download loop reads as not yet known.
         */
        protected void initialize() {
            remoteID = -1;
            currentChunkOffset = 0;
            currentChunkSize = GProp.pProvisioning
                    .getNetworkMinFileBufferSize();
            totalSize = -1;
            serverFreeSpace = 0;
            file = null;
            currentStatus = Status.SUCCESS;
            lastNotificationMessage = null;
            lastNotificationType = null;

            currentVItem = null;
            currentTStat = null;
            fileTStat = null;
        }

        protected VItem currentVItem = null;
        protected Handler currentHandler = null;
        protected TransferStat currentTStat = null;
        protected TransferStat fileTStat = null;
        protected boolean isToAbort = false;

        /**
         * Subclasses call this first to bind the item and its stats before any request is made.
         */
        public void performTransaction(VItem aItem, TransferStat aTStat,
                                       TransferStat aFileTStat, long availableSpace) throws Exception {
            currentTStat = aTStat;
            currentVItem = aItem;
            fileTStat = aFileTStat;
        }

        /**
         * Connections are not kept alive; a pending abort is applied at each stage of a request.
         */
        public void prepareConnection(HttpUrlConnectionWrapper connectionMan) {
            connectionMan.mContentType = "application/octet-stream";
            connectionMan.mKeepAlive = false;
            if (isToAbort)
                connectionMan.abort();
        }

        public void prepareHeadersAndData(
                HttpUrlConnectionWrapper aHttpUrlConnectionMan) {
            if (GProp.loginVersion != null)
                aHttpUrlConnectionMan.setRequestProperty("X-VAYO-LOGIN",
                        GProp.loginVersion);

            aHttpUrlConnectionMan.setRequestProperty(X_CHUNK_OFFSET,
                    Long.toString(currentChunkOffset));
            aHttpUrlConnectionMan.setRequestProperty(X_CHUNK_SIZE,
                    Integer.toString(currentChunkSize));
            aHttpUrlConnectionMan.setRequestProperty(X_TOTAL_SIZE,
                    Long.toString(totalSize));
            if (isToAbort)
                aHttpUrlConnectionMan.abort();
        }

        public void postProcessingConnection(
                HttpUrlConnectionWrapper aHttpUrlConnectionMan)
                throws Exception {
            try {
                // X-Status is an index into Status.values. On FAILURE the error type is read the
                // same way and the message Base64-decoded as UTF-8. Temporary, critical and
                // session-timeout errors become RetransmitException; other failures are turned
                // into SUCCESS_NOTIFICATION for the subclasses to handle through
                // lastNotificationType.
                currentStatus = Status.values()[Integer
                        .parseInt(aHttpUrlConnectionMan.getHeaderField(X_STATUS))];
                if (currentStatus == Status.FAILURE) {
                    lastNotificationType = ServerNotificationType
                            .values()[Integer.parseInt(aHttpUrlConnectionMan
                            .getHeaderField(X_ERROR_TYPE))];

                    lastNotificationMessage = aHttpUrlConnectionMan
                            .getHeaderField(X_ERROR_MESSAGE);

                    if (lastNotificationMessage != null)
                        lastNotificationMessage = new String(
                                Base64_Custom.decode(lastNotificationMessage
                                        .toCharArray()), "UTF-8");

                    if (lastNotificationType == ServerNotificationType.TEMPORARY_ERROR) {
                        throw new RetransmitException(
                                "Server respond with: "
                                        + lastNotificationType
                                        + " starting retransmit");
                    } else if (lastNotificationType == ServerNotificationType.CRITICAL_ERROR
                            || lastNotificationType == ServerNotificationType.SESSION_TIMEOUT) {

                        throw new RetransmitException(
                                "Critical error occurred [Server responce: id "
                                        + lastNotificationType + ", msg "
                                        + lastNotificationMessage + "]");
                    }


                    currentStatus = Status.SUCCESS_NOTIFICATION;
                }
            } catch (Exception e) {
                // Any parsing problem, such as a missing header, is wrapped so the request is
                // retried.
                throw new RetransmitException(e);
            }
            if (isToAbort)
                aHttpUrlConnectionMan.abort();

        }

        public void postProcessingRawStream(
                HttpUrlConnectionWrapper aHttpUrlConnectionMan,
                InputStream in) throws Exception {

        }

        /**
         * Takes effect at the next prepare or post step; initialize does not clear it, so later
         * transfers on this object abort too.
         */
        public void abort() {
            isToAbort = true;
        }

        public boolean isToProcessRawStream() {
            return false;
        }
    }

    /**
     * Sends changed items in packets to mobile/uploadmV2.aspx and stores the remote ids the server
     * returns.
     */
    public class Upload extends AbstractTransaction {

        public Upload(
                AbstractTransaction.IConnection connectionManager) {
            super("mobile/uploadmV2.aspx", connectionManager, 2, false);
        }

        private VItemCollection currentVItemCol = null;
        private String outStr = null;
        private final StatCollection<UploadStat> currentStats = GProp.statistics
                .getStatCollection(UploadStat.class);
        private DBconstans.ContentType currentContentType;
        private UploadStat currentStat;

        /**
         * Makes sure SYNC_IN_PROGRESS and the final progress message are each sent at most once.
         */
        private boolean sentConnectionEnd = false;
        /**
         * Set when any packet failed; runSync reads it to skip the download stage.
         */
        private boolean anyPacketFailed = false;

        public void prepareHeadersAndData(
                HttpUrlConnectionWrapper httpUrlConnectionMan) {

            super.prepareHeadersAndData(httpUrlConnectionMan);
            BackupLog.log(Level.INFO, "Preparing data for Upload");
            sendEmptyMessage(SyncHandler.HWhat.UPLOAD_START);
            try {
                httpUrlConnectionMan.setQueryProperty(
                        "profile",
                        Long.toHexString(lastLocalProfile
                                .getRawItemStates(backupActionType)));
            } catch (ProfileException e) {
                BackupLog.log(Level.SEVERE, "getRawItemStates error", e);
            }

            try {
                httpUrlConnectionMan.setQueryProperty(
                        "syncDirections",
                        Long.toHexString(lastLocalProfile
                                .getRawSyncStates(backupActionType)));
            } catch (ProfileException e) {
                BackupLog.log(Level.SEVERE, "getRawSyncStates error", e);
            }
            httpUrlConnectionMan.setQueryProperty("structtype", "0");
            httpUrlConnectionMan.setQueryProperty("tid", transactionID);
            // A new random id every time the headers are prepared.
            httpUrlConnectionMan.setQueryProperty("partid", UUID
                    .randomUUID().toString());
            // Whole hours with a sign: 7200000 ms gives "+2", −18000000 gives "-5", and 19800000
            // is cut down to "+5".
            httpUrlConnectionMan.setQueryProperty("tz", (TimeZone.getDefault().getRawOffset() < 0 ? "" : "+") + TimeZone.getDefault().getRawOffset() / (3600 * 1000));
            httpUrlConnectionMan.setQueryProperty("file", outStr);
            BackupLog.log(Level.INFO, "Sending output: {\n" + outStr + "\n}");

        }

        public void postProcessingConnection(
                HttpUrlConnectionWrapper httpUrlConnectionMan) throws Exception {
            if (!sentConnectionEnd) {
                sendEmptyMessage(SyncHandler.HWhat.SYNC_IN_PROGRESS);
                sentConnectionEnd = true;
            }
            try {
                processServerResponce(getServerResponse());

                responceString = getRawResponceString();

                // Reads the remote ids listed after the -IDS- marker in the reply.
                parseAndProcessIDS(0);

            } catch (RetransmitException re) {
                throw re;
            } catch (Exception e) {
                BackupLog.log(Level.SEVERE, "Upload Failure", e);
                sendErrorMessage(HWhat.UPLOAD_ERROR, "Upload Failure", HArg1.IGNORE_ERROR_ALERT);
                stopSync("Upload.postProcessingConnection()");
                sendToTarget(HWhat.ERROR_CONNECTIVITY, HArg1.IGNORE_ERROR_ALERT);
            }
        }

        @Override
        public void connect() {
            connect(false);
        }

        protected boolean isAnyPacketFailed() {
            return anyPacketFailed;
        }

        /**
         * For each collection, smartAppendToStringBuilder fills a packet from iStart and returns
         * the next index, or −1 when nothing is left. Empty packets are not sent. A failed packet
         * aborts the whole upload in Restore; otherwise sending continues until 3 consecutive
         * failures.
         */
        public void connect(boolean longWaitAsyncConnect) {

            try {
                ConsecutiveCounter counter = new ConsecutiveCounter(ConsecutiveCounter.CounterType.Fails, 3);

                if (isToStopConnectivity() || isStopSyncHandler())
                    return;
                // Static flag read by VItem.Contact while packets are built; reset to false when
                // this method ends.
                VItem.Contact.mIsFastBackup = isFastBackup;
                for (VItemCollection aCollection : GProp.monitor.vItemCollections) {

                    for (int iStart = 0; aCollection != null
                            && iStart < aCollection.size(); ) {

                        verifyPermission();

                        if (isStopByAbortConnection() || isStopSyncHandler())
                            return;


                        StringBuilder outVItemStr = new StringBuilder();
                        // Packet size limit is the best size between the minimum and default
                        // buffer sizes.
                        long buffSize = Utils.getBestSize(NetSettings.MIN_BUFFER_SIZE, NetSettings.DEFAULT_BUFFER_SIZE);
                        // on restore every item is sent, otherwise file inserts and updates are excluded
                        if (backupActionType == DBconstans.BackupActionType.Restore)
                            iStart = aCollection.smartAppendToStringBuilder(
                                    outVItemStr, iStart, NetSettings.VITEMS_PER_PACKET, buffSize, 0, 0L);
                        else
                            iStart = aCollection.smartAppendToStringBuilder(
                                    outVItemStr, iStart, NetSettings.VITEMS_PER_PACKET, buffSize, ContentType.File.bitWise,
                                    DBconstans.ActionType.Insert.bitWise
                                            | DBconstans.ActionType.Update.bitWise);
                        if (iStart == -1)
                            break;
                        currentVItemCol = aCollection;

                        outStr = outVItemStr.toString();

                        if (outStr != null && outStr.length() > 0) {

                            super.connect(longWaitAsyncConnect);

                            if (isStopByException()) {
                                anyPacketFailed = true;
                                counter.failed();
                                if (backupActionType == BackupActionType.Restore) {
                                    // stop backup completely
                                    throw new Exception(
                                            "Upload packet for restore failed.");
                                }
                                if (counter.isLimitExceeded()) {
                                    BackupLog.log(Level.SEVERE,
                                            "Upload packets stopped because of "
                                                    + counter.getCount()
                                                    + " consecutive fails.");
                                    return;
                                }
                                BackupLog.log(Level.SEVERE,
                                        "Upload packet failed at offset "
                                                + iStart);
                            } else {
                                counter.succeeded();
                            }
                        }

                    }
                }
                if (!sentConnectionEnd) {
                    sendToTarget(HWhat.UPLOAD_PROGRESS_CHANGE, currentVItemCol
                            .getCollectionPreferredType().ordinal(), 0);
                    sentConnectionEnd = true;
                }


                sendEmptyMessage(HWhat.UPLOAD_END);
            } catch (Exception e) {
                BackupLog.log(Level.SEVERE, "Upload connection error ", e);
                sendErrorMessage(HWhat.UPLOAD_ERROR, "Upload connection error", backupActionType == BackupActionType.Restore ? HArg1.SHOW_ERROR_ALERT : HArg1.IGNORE_ERROR_ALERT);
                stopSync("Upload.connect()");
            }
            // Reset on every path out of the loop, including after an error, but not after an
            // early return.
            VItem.Contact.mIsFastBackup = false;
            BackupLog.log(Level.INFO, "Finished Upload");
        }

        @SuppressWarnings("unused")
        private String composeOutString() {
            return backupActionType == BackupActionType.Restore ? currentVItemCol
                    .toString()
                    : currentVItemCol.toStringExclude(
                    DBconstans.ContentType.File.bitWise,
                    DBconstans.ActionType.Insert.bitWise
                            | DBconstans.ActionType.Update.bitWise);
        }

        /**
         * After the line holding -IDS-, each line reads "type:localId=remoteId"; "T:15=9001" gives
         * local item 15 the remote id 9001. "$0" removes the item first, so its lookup fails and
         * it counts as failed; "$1" is logged and its failed number parse counts it as failed.
         * File items with inserts or updates outside Restore are skipped here, since their ids
         * come from the file upload.
         */
        private void parseAndProcessIDS(int offset) throws Exception {
            VItem currVItem;
            int endIdx;
            offset = responceString.indexOf("-IDS-", offset);
            offset = responceString.indexOf("\r\n", offset);

            if (offset == -1)
                return;
            else
                BackupLog.log(Level.INFO, "Remote ID Info:\n"
                        + responceString.substring(offset));
            offset += 2;
            currVItem = null;
            while (offset < responceString.length()) {

                // The type code before ':' is mapped to its first matching content type, whose
                // stat receives the counts.
                ContentType cType = DBconstans.ContentType
                        .getItemContents(
                                Integer.parseInt(responceString
                                        .substring(offset, (offset = responceString
                                                .indexOf(":", offset)))), false).get(0);
                currentStat = currentStats.getStat(cType);

                String localIDStr = responceString.substring(++offset,
                        (offset = responceString.indexOf("=", offset)));

                String remoteIDStr = responceString.substring(++offset,
                        (endIdx = responceString.indexOf("\r\n", offset)) == -1 ? (endIdx = responceString
                                .length()) : endIdx);

                if (remoteIDStr.equals("$0")) {
                    BackupLog.log(Level.WARNING, "Could not ensure item delivery, will be deleted from Vitems");

                    currentVItemCol.removeItem(cType, localIDStr);
                } else if (remoteIDStr.equals("$1")) {
                    BackupLog
                            .log(Level.SEVERE,
                                    "Upload failed, could not ensure item delivery");
                }

                // With no CRLF left, endIdx is the end of the string, so the loop ends after this
                // line.
                offset = endIdx + 2;

                try {

                    if ((currVItem = currentVItemCol.findItem(cType,
                            localIDStr)) != null) {
                        if ((currVItem.getContentType().bitWise & DBconstans.ContentType.File.bitWise) != 0 && backupActionType != DBconstans.BackupActionType.Restore && currVItem.getActionType() != DBconstans.ActionType.Delete)
                            continue;
                        if (remoteIDStr != null && !remoteIDStr.equals("")) {
                            currVItem.setRemoteID(Long.parseLong(remoteIDStr));
                            GProp.monitor
                                    .processDbItemCollectionChange(currVItem,
                                            backupActionType, false);
                        }
                        currentStat.successfulItemCount++;
                    } else {
                        BackupLog.log(Level.WARNING, "received record does is not exist locally "
                                + cType + ":" + localIDStr);
                        currentStat.failedItemCount++;
                    }
                } catch (NumberFormatException nfe) {
                    BackupLog.log(Level.WARNING, "could not retrieve remoteID from server for "
                            + currVItem.toString() + " item", nfe);
                    currentStat.failedItemCount++;
                } finally {
                    // file items that are not deleted are counted on file upload
                    if (currVItem == null
                            || (currVItem.getContentType().getBitWise() & DBconstans.ContentType.File.getBitWise()) == 0
                            || currVItem.getActionType() == DBconstans.ActionType.Delete) {
                        // Progress advances here for non-file items, deleted items and unknown
                        // ids; other file items advance during the file upload.
                        currentStat.addProgressItemCount(1);

                        sendToTarget(HWhat.UPLOAD_PROGRESS_CHANGE,
                                cType.ordinal(), 0);
                    }
                }
            }
        }
    }

}
