/*
 * Fetches one thumbnail image for an item in a snapshot from mobile/thumbnail.aspx and turns the
 * response bytes into a Bitmap. The constructors fix the snapshot id, item id and size.
 * prepareHeadersAndData puts them into the query string. postProcessingConnection then decodes the
 * buffered response, so getThumbBitmap returns it afterwards.
 */
package com.galravo.backup.Protocol.SnapShot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.Protocol.AbstractTransaction;
import com.galravo.backup.network.HttpUrlConnectionWrapper;

import java.io.InputStream;
import java.util.logging.Level;

/**
 * mobile/thumbnail.aspx
 * this request returns the thumbnail for the given item
 * (request with address like mobile/thumbnail.aspx?snapshotid=[snapshotid]&itemid=[itemid]).
 */
public class GetThumbTransaction extends AbstractTransaction {

    /**
     * Sent as thumb_mimetype, asking the server for a JPEG thumbnail.
     */
    private static final String THUMB_MIME_TYPE = "image/jpeg";

    /**
     * Stays null until a response is decoded. BitmapFactory.decodeByteArray also returns null,
     * without throwing, for bytes it cannot decode.
     */
    private Bitmap mThumbBitmap = null;
    private String mSnapshotId = null;
    private String mItemId = null;
    private String mHeight = null;
    private String mWidth = null;

    public GetThumbTransaction(IConnection iConnection, String snapshotId, String itemId) {
        // Defaults to a 128 by 128 thumbnail.
        this(iConnection, snapshotId, itemId, 128, 128);
    }

    public GetThumbTransaction(IConnection iConnection,String snapshotId, String itemId, int heigth, int width) {
        super("mobile/thumbnail.aspx", iConnection);
        this.mSnapshotId = snapshotId;
        this.mItemId = itemId;
        // Sizes are kept as strings of their absolute value. For example, a height of -64 and a
        // width of 200 go out as thumb_height=64 and thumb_width=200. Note that height comes
        // before width in this signature.
        this.mHeight = Integer.toString(Math.abs(heigth));
        this.mWidth = Integer.toString(Math.abs(width));
    }

    @Override
    public void prepareHeadersAndData(HttpUrlConnectionWrapper connectionWrapper) {
        super.prepareHeadersAndData(connectionWrapper);

        connectionWrapper.setMaxRetransmits(0);
        connectionWrapper.setQueryProperty("snapshotid", mSnapshotId);
        connectionWrapper.setQueryProperty("itemid", mItemId);
        connectionWrapper.setQueryProperty("thumb_width", mWidth);
        connectionWrapper.setQueryProperty("thumb_height", mHeight);
        connectionWrapper.setQueryProperty("thumb_mimetype", THUMB_MIME_TYPE);
    }

    public void postProcessingConnection(HttpUrlConnectionWrapper connectionWrapper)throws Exception{
        try {
            // Decodes the whole input buffer. A null buffer throws here; the catch logs it and
            // rethrows it.
            mThumbBitmap = BitmapFactory.decodeByteArray(connectionWrapper.getInputBuffer(),0,connectionWrapper.getInputBuffer().length);
        }catch (Exception e){
            BackupLog.log(Level.WARNING,"Unable to decode thumbnail stream");
            throw e;
        }
    }

    public Bitmap getThumbBitmap() {
        return mThumbBitmap;
    }

    @Override
    public boolean isToProcessRawStream() {
        // Returns false, and postProcessingRawStream below has an empty body; the thumbnail is
        // taken from the buffered bytes in postProcessingConnection.
        return false;
    }

    @Override
    public void postProcessingRawStream(HttpUrlConnectionWrapper connectionWrapper, InputStream rawStream) throws Exception {

    }
}
