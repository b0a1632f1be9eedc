/*
 * Downloads a set of snapshot items from the server to local storage on a background thread and
 * reports progress through an ICallBack. start spawns a worker that walks the grouped items,
 * resolves a target file for each with prepareFilePathsForDownload, and streams the content
 * through a GetItemTransaction into processFileDownload. Every fire* method checks whether it runs
 * on the thread that built the object; if not, it posts a message to mHandler, whose callback
 * calls the same fire* method again on that thread. The abort flag and the success and failure
 * counters are shared between the worker and callers, and the object must be constructed on a
 * thread that has a Looper, because the Handler is bound to it.
 */
package com.galravo.backup.Protocol.SnapShot;

import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.SnapShot.SnapItem;
import com.galravo.backup.AppData.SnapShot.SnapItems;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.Protocol.ConsecutiveCounter;
import com.galravo.backup.network.RetransmitException;
import com.galravo.backup.utils.StatFsWrapper;
import com.galravo.backup.utils.Utils;
import com.galravo.backup.utils.Utils2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public class GetAndSaveItems {

    private static final String DOWNLOAD_FOLDER_NAME = GProp.cloudStorageFolderName;

    //--------------------------      CallBack Handling       ----------------------------------------
    private final Thread mCallingThread;
    /**
     * Bound to the constructing thread's Looper, so messages sent from the worker are handled on
     * that thread; each message carries its arguments in an Object[] whose order the casts in
     * handleMessage rely on.
     */
    private final Handler mHandler;
    private final ICallBack mCallBack;
    private final String mSnapshotID;
    /**
     * Items grouped by spec; only those whose isSelected() is true are downloaded, unless a
     * storing directory is passed to start.
     */
    private final TreeMap<SnapItems.IGroupSpecs, Vector<SnapItem>> mSnapItems;
    /**
     * Set by abortOperation; the worker reads it between items and before every read from a
     * download stream.
     */
    private AtomicBoolean mAbort = new AtomicBoolean(false);
    /**
     * Both counters are written by the worker thread and read by processedItemCount from any
     * thread.
     */
    private int mSuccessCount = 0;
    private int mUnSuccessCount = 0;
    /**
     * Counted once in the constructor as the number of selected items across all groups; the final
     * outcome compares the success count against it.
     */
    private int mTotalSlectedItems = 0;

    /**
     * Message codes for mHandler; each one maps back to the fire* method that posted it.
     */
    private static final int WHAT_OPERATION_STARTED = 0;
    private static final int WHAT_PROGRESS_ITEM_CHANGED = 1;
    private static final int WHAT_ITEM_DOWNLOAD_ENDED = 2;
    private static final int WHAT_OPERATION_SUCCESSFULLY_ENDED = 3;
    private static final int WHAT_OPERATION_UNSUCCESSFULLY_ENDED = 4;
    private static final int WHAT_OPERATION_ABORTED = 5;

    public GetAndSaveItems(final ICallBack callBack, final String snapshotID, final
    TreeMap<SnapItems.IGroupSpecs, Vector<SnapItem>> snapItems) {
        mCallBack = callBack;
        mSnapshotID = snapshotID;
        mSnapItems = snapItems;

        // Example: two groups with 3 and 2 items, of which 2 and 1 are selected, give a total of
        // 3.
        for (Map.Entry<SnapItems.IGroupSpecs, Vector<SnapItem>> tmpEntry : mSnapItems.entrySet()) {
            for (SnapItem tmpItem : tmpEntry.getValue()) {
                if (tmpItem.isSelected()) {
                    mTotalSlectedItems++;
                }
            }
        }
        // Captured so the fire* methods can tell whether they already run on the caller's thread.
        mCallingThread = Thread.currentThread();
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_OPERATION_STARTED:
                        fireOperationStarted();
                        return true;
                    case WHAT_PROGRESS_ITEM_CHANGED:
                        // The long progress value was boxed to Long when packed into the array, so
                        // it is cast back to Long here.
                        fireProgressItemChanged((SnapItem) ((Object[]) msg.obj)[0], (Long) ((Object[]) msg.obj)[1]);
                        return true;
                    case WHAT_ITEM_DOWNLOAD_ENDED:
                        fireItemDownload((SnapItem) ((Object[]) msg.obj)[0], (File) ((Object[]) msg.obj)[1]);
                        return true;
                    case WHAT_OPERATION_SUCCESSFULLY_ENDED:
                        fireOperationSuccessfulEnd((Integer) ((Object[]) msg.obj)[0]);
                        return true;
                    case WHAT_OPERATION_UNSUCCESSFULLY_ENDED:
                        fireOperationUnSuccessfulEnd((Integer) ((Object[]) msg.obj)[0], (Integer) ((Object[]) msg.obj)[1]);
                        return true;
                    case WHAT_OPERATION_ABORTED:
                        fireOperationAborted((Integer) ((Object[]) msg.obj)[0], (Integer) ((Object[]) msg.obj)[1]);
                        return true;
                    default:
                        // Unknown codes return false, so the Handler falls through to its own
                        // handleMessage.
                        return false;
                }
            }
        });
    }

    public GetAndSaveItems(final ICallBack callBack, final String snapshotID, final SnapItem snapItem) {
        // Wraps a single item in a one-entry map keyed by the no-grouping spec, so the same
        // download loop serves one item or many.
        this(callBack, snapshotID, prepareSnapItemAsTree(snapItem));
    }

    private static TreeMap<SnapItems.IGroupSpecs, Vector<SnapItem>> prepareSnapItemAsTree(final SnapItem snapItem) {
        final TreeMap<SnapItems.IGroupSpecs, Vector<SnapItem>> tmpMap = new TreeMap<SnapItems.IGroupSpecs, Vector<SnapItem>>();
        final Vector<SnapItem> tmpVector = new Vector<SnapItem>(1);
        tmpVector.add(snapItem);
        tmpMap.put(SnapItems.NoGrouping.getInstance(), tmpVector);
        return tmpMap;
    }

    private void fireOperationStarted() {
        // Off the calling thread the call is re-posted and returns at once; the handler then
        // invokes this method again on the calling thread, where the check passes and the callback
        // runs.
        if (Thread.currentThread() != mCallingThread) {
            mHandler.obtainMessage(WHAT_OPERATION_STARTED, new Object[]{}).sendToTarget();
            return;
        }
        if (mCallBack != null) {
            mCallBack.operationStarted(GetAndSaveItems.this);
        }
    }

    private void fireProgressItemChanged(final SnapItem item, final long currentSize) {
        if (Thread.currentThread() != mCallingThread) {
            mHandler.obtainMessage(WHAT_PROGRESS_ITEM_CHANGED, new Object[]{item,
                    currentSize}).sendToTarget();
            return;
        }
        if (mCallBack != null) {
            mCallBack.progressItemChanged(GetAndSaveItems.this, item, currentSize);
        }
    }

    /**
     * A null file reports a failed item; otherwise it is the stored file, either freshly written
     * or an existing one whose length matches.
     */
    private void fireItemDownload(final SnapItem item, final File file) {
        if (Thread.currentThread() != mCallingThread) {
            mHandler.obtainMessage(WHAT_ITEM_DOWNLOAD_ENDED, new Object[]{item, file}).sendToTarget();
            return;
        }
        if (mCallBack != null) {
            mCallBack.itemDownloadEnded(GetAndSaveItems.this, item, file);
        }
    }

    private void fireOperationSuccessfulEnd(final int successCount) {
        if (Thread.currentThread() != mCallingThread) {
            mHandler.obtainMessage(WHAT_OPERATION_SUCCESSFULLY_ENDED, new Object[]{successCount}).sendToTarget();
            return;
        }
        if (mCallBack != null) {
            mCallBack.operationSuccessfulEnd(GetAndSaveItems.this, successCount);
        }
    }

    private void fireOperationUnSuccessfulEnd(final int successCount, final int unsuccessCount) {
        if (Thread.currentThread() != mCallingThread) {
            mHandler.obtainMessage(WHAT_OPERATION_UNSUCCESSFULLY_ENDED, new Object[]{successCount, unsuccessCount}).sendToTarget();
            return;
        }
        if (mCallBack != null) {
            mCallBack.operationUnSuccessfulEnd(GetAndSaveItems.this, successCount, unsuccessCount);
        }
    }

    private void fireOperationAborted(final int successCount, final int unsuccessCount) {
        if (Thread.currentThread() != mCallingThread) {
            mHandler.obtainMessage(WHAT_OPERATION_ABORTED, new Object[]{successCount, unsuccessCount}).sendToTarget();
            return;
        }
        if (mCallBack != null) {
            // Unlike the other callbacks, operationAborted receives no reference to this object.
            mCallBack.operationAborted(successCount, unsuccessCount);
        }
    }

    //--------------------------      Actions       ----------------------------------------
    public void start(final File storingDir) {
        // With an explicit directory the total is set to one, and the worker processes every item
        // in the map whether selected or not; the final outcome compares successes against this
        // total.
        mTotalSlectedItems = 1;
        start(false, storingDir);
    }

    public void start(final boolean bStoreAccordingMimeType) {
        // A null directory makes each item's location come from its server path or, failing that,
        // from getPathFromSnapItemMimeType; with bStoreAccordingMimeType false the item is not
        // passed there, so the default download folders are used.
        start(bStoreAccordingMimeType, null);
    }

    private void start(final boolean bStoreAccordingMimeType, final File storingDir) {
        // Each call starts a new thread; progress and the outcome reach the caller only through
        // the callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fireOperationStarted();
                // Tracks consecutive failures with a limit of 5; once isLimitExceeded reports true
                // both loops stop, and the remaining items are neither tried nor counted.
                final ConsecutiveCounter counter = new ConsecutiveCounter(
                        ConsecutiveCounter.CounterType.Fails,5);
                for (Map.Entry<SnapItems.IGroupSpecs, Vector<SnapItem>> tmpEntry : mSnapItems.entrySet()) {
                    if (mAbort.get() || counter.isLimitExceeded()) {
                        break;
                    }
                    for (final SnapItem tmpSnap : tmpEntry.getValue()) {
                        // A storing directory turns off the selection filter.
                        if (storingDir != null || tmpSnap.isSelected()) {
                            if (mAbort.get() || counter.isLimitExceeded()) {
                                break;
                            }
                            try {
                                final File[] downloadPaths = prepareFilePathsForDownload(tmpSnap, bStoreAccordingMimeType, storingDir);
                                // Null means a file of the expected size already exists, so the
                                // item counts as succeeded without any network request.
                                if (downloadPaths == null) {
                                    mSuccessCount++;
                                    counter.succeeded();
                                } else {
                                    final GetItemTransaction getItemTransaction = new GetItemTransaction(mSnapshotID, tmpSnap.getID());
                                    getItemTransaction.connectForRawContent(false, new GetItemTransaction
                                            .IRawStreamCallBack() {
                                        @Override
                                        public void processRawStream(final InputStream inputStream, final long size) throws Exception {
                                            try {
                                                // A size of -1 means the server sent no usable
                                                // X-VFILESIZE header, so the item keeps the size it
                                                // already had, which processFileDownload uses as the
                                                // number of bytes to read.
                                                if (size != -1) {
                                                    tmpSnap.setSize(size);
                                                }
                                                processFileDownload(downloadPaths, tmpSnap, inputStream);
                                                mSuccessCount++;
                                                counter.succeeded();
                                            } catch (Exception e) {
                                                BackupLog.log(Level.WARNING, "Error occurred while downloading: " + tmpSnap, e);
                                                // Failures inside the stream handler are logged and
                                                // rethrown as RetransmitException to the
                                                // transaction; only an exception escaping
                                                // connectForRawContent reaches the outer catch and
                                                // is counted.
                                                throw new RetransmitException("Error occurred while downloading: " + tmpSnap);
                                            }
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // Any exception from path resolution or from the transaction
                                // counts the item as failed and reports it with a null file.
                                BackupLog.log(Level.WARNING, "Downloading file for snapItem: " + tmpSnap + " has failed", e);
                                mUnSuccessCount++;
                                counter.failed();
                                fireItemDownload(tmpSnap, null);
                            }
                        }
                    }
                }
                // Abort takes precedence over the counts. Example: with 10 selected items and 7
                // successes the result is operationUnSuccessfulEnd(7, 3), where the 3 includes
                // items skipped after five consecutive failures; an abort passes the success count
                // and the total.
                if (mAbort.get()) {
                    fireOperationAborted(mSuccessCount, mTotalSlectedItems);
                } else if (mSuccessCount == mTotalSlectedItems) {
                    fireOperationSuccessfulEnd(mSuccessCount);
                } else {
                    fireOperationUnSuccessfulEnd(mSuccessCount, mTotalSlectedItems - mSuccessCount);
                }
            }
        }).start();
    }


    /**
     * Resolves where an item will be stored, returning {final file, temporary file}, or null when
     * a file of the same length already exists there.
     */
    private File[] prepareFilePathsForDownload(final SnapItem snapItem, final boolean bStoreAccordingMimeType,
                                               final File storingDir) throws IOException {
        File storagePath = null;
        try {
            final File receivedPath = (snapItem.getFilePath() != null) ? new File(snapItem.getFilePath()) : null;
            // The server-supplied path is used only without an explicit directory and only when
            // the file is absent or writable; its parent must exist or be creatable, and must be
            // writable, or the path is dropped.
            if (storingDir == null && receivedPath != null && (!receivedPath.exists() || receivedPath.canWrite())) {
                storagePath = receivedPath.getParentFile();
                if ((storagePath.exists() || Utils2.altMkdirs(storagePath)) && storagePath.canWrite()) {
                    BackupLog.log(Level.INFO, "File path retrieved from server: " + storagePath.getAbsolutePath());
                } else {
                    storagePath = null;
                }
            }
        }
        catch (Exception e) {
            // A path with no parent makes getParentFile return null and the next call throw, which
            // leaves storagePath null for the fallback below.
            BackupLog.log(Level.WARNING, "Unable to process a path sent from server " + snapItem);
        }

        // Fall back to the given directory or to the storage chosen by mime type
        if (storagePath == null) {
            storagePath = storingDir != null ? storingDir : new File(getPathFromSnapItemMimeType(bStoreAccordingMimeType ? snapItem : null, true));
        }

        // Names that could leave storagePath are rejected before they are joined into a path.
        checkFileName(snapItem.getName());
        File bufferedFile = new File(storagePath + "/" + snapItem.getName());
        int i = 1;
        // Probes name, then 1_name, 2_name and so on; a candidate whose length equals the item
        // size is reused, and the first name that does not exist is chosen.
        while (bufferedFile.exists()) {
            // Checked before the length test, so at i = 31 the candidate 30_name can still be
            // reused if its length matches; a mismatch there throws.
            if (i > 30 && bufferedFile.length() != snapItem.getSize()) {
                throw new IOException("Too many trays to update a filename for download");
            }
            if (bufferedFile.length() == snapItem.getSize()) {
                BackupLog.log(Level.INFO, "File already stored: " + bufferedFile.getAbsolutePath());
                fireItemDownload(snapItem, bufferedFile);
                return null;
            } else {
                bufferedFile = new File(storagePath + "/" + i + "_" + snapItem.getName());
            }
            i++;
        }
        // Free space is free blocks times block size; an item larger than that fails before any
        // request is made.
        final StatFsWrapper statFs = new StatFsWrapper(storagePath.getAbsolutePath());
        if (statFs.getFreeBlocks() * statFs.getBlockSize() < snapItem.getSize()) {
            throw new IOException("Insufficient size for path [" + storagePath + "] for snapItem [" + snapItem + "]");
        }
        BackupLog.log(Level.INFO, String.format("Resolved file path [%s] for download of snapItem [%s] ", bufferedFile, snapItem.toString()));
        // The temporary ".~" file sits in the same directory, so the later renameTo does not have
        // to cross file systems.
        return new File[]{bufferedFile, new File(storagePath + "/." + "~" + snapItem.getName())};
    }

    private static void checkFileName(final String fileName) throws IOException {
        // Null, any name containing '/', and the names "." and ".." are rejected.
        if (fileName == null || fileName.indexOf('/') >= 0 || fileName.equals(".") || fileName.equals("..")) {
            throw new IOException("Invalid file name: " + fileName);
        }
    }

    /**
     * Writes the stream into the temporary file files[1], then renames it to files[0]; the finally
     * block deletes the temporary file whenever it still exists, that is, whenever the rename did
     * not move it.
     */
    private void processFileDownload(final File[] files, final SnapItem snapItem, final InputStream inputStream) throws IOException {
        if (files == null || files.length < 2) {
            throw new IOException("Invalid or insufficient file paths");
        }
        if (files[0] == null || files[1] == null) {
            throw new IOException("File paths can't be null");
        }
        final FileOutputStream fos = new FileOutputStream(files[1]);
        final int size = Utils.getBestSize(GProp.pProvisioning.getNetworkLowMemoryFileBufferSize(),
                GProp.pProvisioning.getNetworkMinFileBufferSize());
        final byte[] bBuf = new byte[size];
        try {
            long count = 0;
            try {
                // Reads until at least the declared size has been written; with a size of 0 no
                // read happens and an empty file is stored.
                while (count < snapItem.getSize()) {
                    if (mAbort.get()) {
                        throw new IOException("Aborted by user");
                    }
                    final int readBytes = inputStream.read(bBuf, 0, size);
                    // End of stream before the declared size is reached counts as a failure.
                    if (readBytes == -1) {
                        throw new Exception("Inconsistent size downloaded: " + count + " bytes instead of declared: " + snapItem.getSize());
                    }
                    fos.write(bBuf, 0, readBytes);
                    count += readBytes;
                    // Reports the cumulative byte count so far, not the chunk size.
                    fireProgressItemChanged(snapItem, count);
                }
                if (!files[1].renameTo(files[0])) {
                    throw new IOException("Unable to rename file to " + files[0]);
                }
                BackupLog.log(Level.INFO, "Stored file: " + files[0].getAbsolutePath());
                fireItemDownload(snapItem, files[0]);
            } catch (Exception e) {
                // Every failure, including an abort, leaves as an IOException carrying the
                // original exception's text.
                throw new IOException("" + e);
            }
        } finally {
            // The stream is closed before the delete so the temporary file is no longer held open.
            fos.close();
            if (files[1].exists()) {
                files[1].delete();
            }
        }
    }

    /**
     * Picks, among the candidate folders for the item's media type, the one whose StatFs reports
     * the most free blocks, and returns it with a trailing slash, or null on any error.
     */
    public static String getPathFromSnapItemMimeType(final SnapItem snapItem, final boolean bCreate){
        try {
            // A null item is treated as NOT_SUPPORTED and lands in the default download folders on
            // the SD card and on removable storage.
            final DBconstans.MimeType eMime = snapItem == null ? DBconstans.MimeType.NOT_SUPPORTED :
                    DBconstans.MimeType.getValueOf(snapItem.getMimeType());
            final String[] fileTypes;
            switch (eMime.getType()) {
                case image:
                    fileTypes = GProp.platformConfig.getImageFilePaths();
                    break;
                case video:
                    fileTypes = GProp.platformConfig.getVideoFilePaths();
                    break;
                case audio:
                    fileTypes = GProp.platformConfig.getAudioFilePaths();
                    break;
                default:
                    fileTypes = new String[]{
                            GProp.platformConfig.getSdCardPath() + DOWNLOAD_FOLDER_NAME,
                            GProp.platformConfig.getExternalRemovableSDPath() + DOWNLOAD_FOLDER_NAME};
                    break;
            }
            // Creation results are not checked; a folder that cannot be queried with StatFs is
            // skipped below.
            if (bCreate) {
                for (String tmpPath : fileTypes) {
                    Utils2.altMkdirs(new File(tmpPath));
                }
            }
            int indofMaxFreeBlocks = -1;
            int maxFreeBlocks = -1;
            for (int i = 0; i < fileTypes.length; i++) {
                try {
                    StatFs statFs = new StatFs(fileTypes[i]);
                    final int iNumOfFree = statFs.getFreeBlocks();
                    // The strict comparison keeps the earlier path on a tie. Example: paths with
                    // 100 and 250 free blocks pick the second.
                    if (iNumOfFree > maxFreeBlocks) {
                        maxFreeBlocks = iNumOfFree;
                        indofMaxFreeBlocks = i;
                    }
                } catch (IllegalArgumentException e){
                    BackupLog.log(Level.WARNING, "Unable to check space for " + fileTypes[i]);
                }
            }
            // If no candidate could be queried the index stays -1, the array access throws, and
            // the catch returns null.
            return fileTypes[indofMaxFreeBlocks].endsWith("/") ? fileTypes[indofMaxFreeBlocks] :
                    fileTypes[indofMaxFreeBlocks] + "/";
        } catch (Exception e) {
            BackupLog.log(Level.WARNING, "Unable to retrieve storage path for: " + snapItem);
            return null;
        }
    }

    /**
     * Every callback is delivered on the thread that constructed the GetAndSaveItems.
     */
    public interface ICallBack {

        void operationStarted(final GetAndSaveItems getAndSaveItems);

        /**
         * filePath is null when the item failed.
         */
        void itemDownloadEnded(final GetAndSaveItems getAndSaveItems, final SnapItem snapItem,
                               final File filePath);

        void progressItemChanged(final GetAndSaveItems getAndSaveItems, final SnapItem snapItem,
                                 final long currentSize);

        void operationSuccessfulEnd(final GetAndSaveItems getAndSaveItems, final int successCount);

        void operationUnSuccessfulEnd(final GetAndSaveItems getAndSaveItems, final int successCount,
                                      final int unsuccessCount);

        /**
         * Receives the success count and the total item count.
         */
        void operationAborted(final int successCount, final int unsuccessCount);

    }

    public int getTotalItems() {
        return mTotalSlectedItems;
    }

    /**
     * Counts the items attempted so far; the worker may still be updating the counters while this
     * is read.
     */
    public int processedItemCount() {
        return mSuccessCount + mUnSuccessCount;
    }

    /**
     * Takes effect at the next check, between items or before the next read of a stream, after
     * which the outcome is reported through operationAborted.
     */
    public void abortOperation() {
        mAbort.set(true);
    }
}
