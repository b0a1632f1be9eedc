/*
 * Base for snapshot transactions that turns a finished connection into a success or failure
 * callback according to the server's parsed status. It sets an internal listener on the inherited
 * transaction machinery. That listener relays start, error and abort events unchanged to an
 * optional ISnapConnection. End events are first checked against getSnapShotResponse, which each
 * subclass supplies.
 */
package com.galravo.backup.Protocol.SnapShot;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.SnapShot.SnapShotResponse;
import com.galravo.backup.Protocol.AbstractTransaction;

import java.util.logging.Level;

public abstract class AbstractSnapTransaction<T extends AbstractSnapTransaction> extends AbstractTransaction {

    public interface ISnapConnection<T> {

        public void onConnectionStart(T snapTransaction);

        //Implement this method to handle successful SnapShot events
        public void onConnectionEnd(T snapTransaction);

        //Implement this method to handle SnapShot failures
        public void onConnectionError(T snapTransaction, Exception e);

        public void onConnectionAborted(T snapTransaction);
    }

    protected ISnapConnection<T> mISnapConnection = null;

    /**
     * Must return the parsed server reply by the time the connection ends, because its status
     * decides which callback fires.
     */
    protected abstract SnapShotResponse getSnapShotResponse();

    protected AbstractSnapTransaction(String fileName, ISnapConnection<T> iConnection) {

        // The base is given a null listener here, and the inherited iConnection field is then set
        // to an adapter that relays events to mISnapConnection.
        super(fileName, null, 2, false);
        mISnapConnection = iConnection;

        this.iConnection = new IConnection<T> () {

            @Override
            public void onConnectionStart(T snapTransaction) {
                // Every relay checks for a null listener, since the constructor accepts one.
                if (mISnapConnection!=null)
                    mISnapConnection.onConnectionStart(snapTransaction);
            }

            @Override
            public void onConnectionEnd(T snapTransaction) {
                try {

                    // SUCCESS reports completion, and FAILED wraps the server's message in an
                    // exception, logs it and reports it as an error. Any other status produces no
                    // callback at all.
                    switch (getSnapShotResponse().getStatus()){
                        case SUCCESS:
                            if (mISnapConnection!=null)
                                mISnapConnection.onConnectionEnd(snapTransaction);
                            break;
                        case FAILED:
                            Exception e = new Exception(getSnapShotResponse().getStatusMessage());
                            BackupLog.log( Level.WARNING, "Server respond with error: " + getSnapShotResponse().getStatusMessage(),e);
                            if (mISnapConnection!=null)
                                mISnapConnection.onConnectionError(snapTransaction, e);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e){
                    BackupLog.log( Level.WARNING, "Unable to process server SnapShot responce",e);
                    if (mISnapConnection!=null)
                        mISnapConnection.onConnectionError(snapTransaction, e);
                }

            }

            @Override
            public void onConnectionError(T snapTransaction, Exception e) {
                if (mISnapConnection!=null)
                    mISnapConnection.onConnectionError(snapTransaction, e);
            }

            @Override
            public void onConnectionAborted(T snapTransaction) {
                if (mISnapConnection!=null)
                    mISnapConnection.onConnectionAborted(snapTransaction);
            }
        };
    }
}
