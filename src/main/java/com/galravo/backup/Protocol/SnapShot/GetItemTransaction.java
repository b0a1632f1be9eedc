/*
 * Requests one snapshot item from the server in one of three modes: raw content streamed to a
 * callback, a download link, or status information. Each connectFor* method sets mGetType and the
 * preview flag before calling connect; prepareHeadersAndData refuses to build a request while
 * mGetType is null, and the post-processing hooks clear it afterwards, so every request needs its
 * own connectFor* call. The response headers X-VFILESIZE and X-TRANSCODE supply the stream length
 * and the transcode status.
 */
package com.galravo.backup.Protocol.SnapShot;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.Protocol.AbstractTransaction;
import com.galravo.backup.network.HttpUrlConnectionWrapper;
import com.galravo.backup.network.RetransmitException;

import java.io.InputStream;
import java.util.logging.Level;

public class GetItemTransaction extends AbstractTransaction{

    public enum GetType {
        RAW_CONTENT,
        LINK,
        INFO
    }

    private final String mSnapshotId;
    private final String mItemId;

    /**
     * False asks for the original (original=1); true asks for a preview (original=0).
     */
    private boolean mIsToGetPreview = false;

    // Raw Stream vars
    private long rawFileSize = 0;
    /**
     * Receives the response stream for RAW_CONTENT requests.
     */
    private IRawStreamCallBack mRawStreamCallBack;

    //Link vars
    private String mLink = null;

    private GetType mGetType = null;

    public static interface IRawStreamCallBack{
        public void processRawStream(InputStream inputStream, final long length) throws Exception;
    }

    /**
     * The thumb status is always COMPLETE in the code here; only the transcode status comes from
     * the server.
     */
    public static class SnapItemIfo {
        
        public ServerOperationStatus mTranscodeStatus = null;
        public ServerOperationStatus mThumbStatus = null;
        
        public SnapItemIfo(final ServerOperationStatus pTranscodeStatus, final ServerOperationStatus pThumbStatus) {
            mTranscodeStatus = pTranscodeStatus;
            mThumbStatus = pThumbStatus;
        }
    }

    /**
     * Both statuses default to COMPLETE, which is also what a missing or unparsable X-TRANSCODE
     * header yields.
     */
    private SnapItemIfo mSnapItemIfo = new SnapItemIfo(ServerOperationStatus.COMPLETE, ServerOperationStatus.COMPLETE);

    public GetItemTransaction(final String pSnapShotID, final String pItemID) {
        super("mobile/getitem.aspx",null);
        mSnapshotId = pSnapShotID;
        mItemId     = pItemID;
    }

    @Override
    public void prepareHeadersAndData(final HttpUrlConnectionWrapper conn) {
        super.prepareHeadersAndData(conn);
        if (mGetType == null) {
            // Reached when connect is called without a connectFor* method setting the type first.
            throw new RuntimeException("Please do not call connect direct for this class!");
        }
        conn.setQueryProperty("snapshotId", mSnapshotId);
        conn.setQueryProperty("localid", mItemId);
        conn.setQueryProperty("original", mIsToGetPreview ? "0" : "1");
        switch (mGetType) {
            case LINK:
                conn.setQueryProperty("link", "1");
                break;
            case INFO:
                conn.setQueryProperty("info", "1");
                break;
            case RAW_CONTENT:
                conn.setQueryProperty("link", "0");
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isToProcessRawStream() {
        // Only raw-content requests hand their stream to postProcessingRawStream.
        return mGetType == GetType.RAW_CONTENT;
    }

    @Override
    public void postProcessingRawStream(final HttpUrlConnectionWrapper conn, final InputStream inputStream) throws Exception {
        try {
            // Example: a header of "2048" gives 2048; a missing header makes parseLong throw,
            // which leaves 0.
            rawFileSize = Long.parseLong(conn.getHeaderField("X-VFILESIZE"));
        }
        catch (Exception e) {
            rawFileSize = 0;
            BackupLog.log(Level.WARNING, "Unable to ge value of header: X-VFILESIZE", e);
        }
        if (mRawStreamCallBack != null) {
            // Zero is passed on as -1 so the callback can tell the length is unknown; a real
            // length of zero is reported as -1 too.
            mRawStreamCallBack.processRawStream(inputStream, (rawFileSize == 0 ? -1 : rawFileSize));
        }
        // Cleared so the next request must go through a connectFor* method again.
        mGetType = null;
    }

    @Override
    public void postProcessingConnection(final HttpUrlConnectionWrapper conn) throws Exception {
        try {
            // The header is an index into ServerOperationStatus.values(); a missing header, a
            // non-number or an out-of-range index falls back to COMPLETE.
            mSnapItemIfo = new SnapItemIfo(ServerOperationStatus.values()[Integer.parseInt(conn.getHeaderField("X-TRANSCODE"))],
                    ServerOperationStatus.COMPLETE);
        }
        catch (Exception e) {
            mSnapItemIfo = new SnapItemIfo(ServerOperationStatus.COMPLETE, ServerOperationStatus.COMPLETE);
            BackupLog.log(Level.WARNING, "Unable to ge value of header: X-TRANSCODE", e);
        }
        switch (mGetType) {
            case LINK:
                mLink = getRawResponceString();
                // A busy transcode asks the transaction layer for another attempt unless the
                // transaction was aborted.
                if (mSnapItemIfo.mTranscodeStatus == ServerOperationStatus.BUSY && !isAborted()) {
                    throw new RetransmitException("Transcode Status is ServerOperationStatus.BUSY");
                }
                break;
            case INFO:
                break;
            case RAW_CONTENT:
                break;
            default:
                break;
        }
        mGetType = null;
    }

    public String connectForLink(final boolean bIsToGetPreview) {
        return connectForLink(bIsToGetPreview, null);
    }

    public String connectForLink(final boolean bIsToGetPreview, final IConnection<GetItemTransaction> connection) {
        mGetType = GetType.LINK;
        iConnection = connection;
        setToGetPreviewItem(bIsToGetPreview);
        // A non-null connection is passed to connect as true; the method returns whatever mLink
        // holds when connect returns.
        connect(connection != null);
        return mLink;
    }

    public void connectForRawContent(final boolean bIsToGetPreview, final IRawStreamCallBack rawStreamCallBack) {
        connectForRawContent(bIsToGetPreview, rawStreamCallBack, null);
    }

    public void connectForRawContent(final boolean bIsToGetPreview, final IRawStreamCallBack rawStreamCallBack, final IConnection<GetItemTransaction> connection) {
        mGetType = GetType.RAW_CONTENT;
        iConnection = connection;
        mRawStreamCallBack = rawStreamCallBack;
        setToGetPreviewItem(bIsToGetPreview);
        connect(connection != null);
    }

    public SnapItemIfo connectForSnapItemInfo(final IConnection<GetItemTransaction> connection) {
        mGetType = GetType.INFO;
        iConnection = connection;
        setToGetPreviewItem(false);
        connect(connection != null);
        // With a connection callback the status is not returned here, but it can be read later
        // through getSnapItemIfo.
        return connection != null ? null : mSnapItemIfo;
    }

    public boolean isToGetPreviewItem() {
        return mIsToGetPreview;
    }

    public void setToGetPreviewItem(final boolean bIsToGetPreview) {
        mIsToGetPreview = bIsToGetPreview;
    }

    public SnapItemIfo getSnapItemIfo() {
        return mSnapItemIfo;
    }

    public String getLink() {
        return mLink;
    }
}
