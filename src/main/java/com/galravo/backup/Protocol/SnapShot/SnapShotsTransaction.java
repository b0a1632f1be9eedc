/*
 * Fetches the list of snapshots from mobile/snapshots.aspx, parses it into a SnapShotList and
 * stores the snapshots in the database. The request adds nothing to what the base class prepares.
 */
package com.galravo.backup.Protocol.SnapShot;

import android.content.Context;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.SnapShot.DB_Helper;
import com.galravo.backup.AppData.SnapShot.SnapShotList;
import com.galravo.backup.AppData.SnapShot.SnapShotResponse;
import com.galravo.backup.network.HttpUrlConnectionWrapper;

import java.util.logging.Level;

public class SnapShotsTransaction extends AbstractSnapTransaction {

    private SnapShotList mSnapshotList = null;
    private final Context context;

    public SnapShotsTransaction(Context context, ISnapConnection<SnapShotsTransaction> iConnection) {
        super("mobile/snapshots.aspx",iConnection);
        this.context = context;
    }

    @Override
    public void prepareHeadersAndData(HttpUrlConnectionWrapper connectionWrapper) {
        super.prepareHeadersAndData(connectionWrapper);
    }

    public void postProcessingConnection(HttpUrlConnectionWrapper connectionWrapper) throws Exception{
        mSnapshotList = new SnapShotList(getRawResponceString());
        // Only a non-null snapshot collection is written. Database errors are logged and
        // swallowed, so getSnapshotList still returns the parsed list.
        if (mSnapshotList.getSnapshots() != null) {
            try {
                DB_Helper.getInstance(context).updateSnapshotList(mSnapshotList.getSnapshots());
            } catch (Exception e) {
                BackupLog.log(Level.SEVERE, SnapShotsTransaction.class, "postProcessingConnection", "error while updating snapshots list", e);
            }
        }
    }

    public SnapShotList getSnapshotList() {
        // Null until a response has been processed.
        return mSnapshotList;
    }

    @Override
    protected SnapShotResponse getSnapShotResponse() {
        return mSnapshotList;
    }

}
