/*
 * Lists the items under one parent in a snapshot from mobile/snapshotItems.aspx, one page at a
 * time. The listing can be filtered by content type, year and month, and is grouped with the
 * chosen IGroupSpecs class. For snapshot types that SnapShot.isCachedType accepts, each received
 * page is written to the database, keyed by snapshot id, parent id and page number.
 * loadSnapShotItems then serves that stored page without a network call. State flows through
 * mSnapItemList: it is set either from the cache or from the response, and the getters read from
 * it.
 */
package com.galravo.backup.Protocol.SnapShot;

import android.content.Context;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.SnapShot.DB_Helper;
import com.galravo.backup.AppData.SnapShot.SnapItems;
import com.galravo.backup.AppData.SnapShot.SnapShot;
import com.galravo.backup.AppData.SnapShot.SnapShotResponse;
import com.galravo.backup.network.HttpUrlConnectionWrapper;

import java.util.logging.Level;

public class SnapShotItemsTransaction extends AbstractSnapTransaction<SnapShotItemsTransaction> {

    private static final String THUMB_WIDTH = "72";
    private static final String THUMB_HEIGHT = "72";
    private static final String THUMB_MIME_TYPE = "image/png";


    private String mSnapShotID = null;
    private SnapShot.Type mSnapShotType = null;
    private String mDestinationID = null;
    private SnapItems mSnapItemList = null;
    /**
     * Grouping used when building SnapItems; a null constructor argument falls back to NoGrouping.
     */
    private Class<? extends SnapItems.IGroupSpecs> mGroupSpecsClass = SnapItems.NoGrouping.class;
    private DBconstans.ContentType mTypeFilter = null;
    private String mYearFilter = null;
    private String mMonthFilter = null;
    /**
     * Page number sent to the server and also the key for the stored page, so set it before
     * loadSnapShotItems to read the matching cached page.
     */
    private int mPage = 1;
    /**
     * Sent as page_size; stays 100000 unless setItemAmountPerPage changes it.
     */
    private int mItemAmountPerPage = 100000;

    private final Context context;

        /**
     * Used for getting local cached content if exist.
     * The connection begin only when called to connect method
     * */
    public SnapShotItemsTransaction(Context context, ISnapConnection<SnapShotItemsTransaction> iConnection, String snapshotID, SnapShot.Type snapShotType, String destinationId,  Class<? extends SnapItems.IGroupSpecs> groupSpecsClass) {
        super("mobile/snapshotItems.aspx",iConnection);

        this.mSnapShotID = snapshotID;
        this.mDestinationID = destinationId;

        this.mGroupSpecsClass = groupSpecsClass == null ? SnapItems.NoGrouping.class : groupSpecsClass;
        this.context = context;
        this.mSnapShotType = snapShotType;
    }

    public SnapShotItemsTransaction(Context context, ISnapConnection<SnapShotItemsTransaction> iConnection, String snapshotID, SnapShot.Type snapShotType, String destinationId) {
        this(context, iConnection, snapshotID, snapShotType, destinationId, null);
    }

    /** Add filtering the response from the server
     *
     * @param type must be Image_File / Audio_File / Video_File / SMS otherwise throw exception
     * @param year null for no filter. If value is not null the length must be 4. For example: 2014
     * @param month null for no filter. If value is not null the value must be between 1 to 12
     *
     * @throws IllegalArgumentException is one of the parameters not match the rules
     */
    public void setFilter(DBconstans.ContentType type, Integer year, Integer month) throws IllegalArgumentException{
        // A null type fails this check too, so a successful call always sets a type. All checks
        // run before any field is assigned, so a rejected call leaves the earlier filter in place.
        if(type != DBconstans.ContentType.Image_File && type != DBconstans.ContentType.Audio_File &&
                type != DBconstans.ContentType.Video_File && type != DBconstans.ContentType.SMS )
            throw new IllegalArgumentException("Type " + type + " is not supported");
        // The range 1000 to 9999 keeps the year at four digits; for example, 2014 passes and is
        // sent as yearfilter=2014.
        if(year != null && (year < 1000 || year > 9999)){
            throw new IllegalArgumentException("Year must be 4 digit length");
        }
        if(month != null && (month < 1 || month > 12)){
            throw new IllegalArgumentException("Mont must be between 1 and 12");
        }
        this.mTypeFilter = type;
        this.mYearFilter = year == null ? null : String.valueOf(year);
        // Months are sent unpadded, so 3 becomes "3".
        this.mMonthFilter = month == null ? null : String.valueOf(month);
    }

    @Override
    public void prepareHeadersAndData(HttpUrlConnectionWrapper connectionWrapper) {
        super.prepareHeadersAndData(connectionWrapper);

        connectionWrapper.setQueryProperty("snapshotid", mSnapShotID);
        connectionWrapper.setQueryProperty("parent", mDestinationID);
        connectionWrapper.setQueryProperty("thumb_width", THUMB_WIDTH);
        connectionWrapper.setQueryProperty("thumb_height", THUMB_HEIGHT);
        connectionWrapper.setQueryProperty("thumb", "0");
        connectionWrapper.setQueryProperty("thumb_mimetype", THUMB_MIME_TYPE);
        connectionWrapper.setQueryProperty("page", Integer.toString(mPage));
        connectionWrapper.setQueryProperty("page_size", Integer.toString(mItemAmountPerPage));
        // Each filter is added only when set, so an unfiltered request carries none of these keys.
        // The type goes out as the number returned by getBitWise.
        if(this.mTypeFilter != null)
            connectionWrapper.setQueryProperty("typefilter", String.valueOf(this.mTypeFilter.getBitWise()));
        if(this.mYearFilter != null)
            connectionWrapper.setQueryProperty("yearfilter", this.mYearFilter);
        if(this.mMonthFilter != null)
            connectionWrapper.setQueryProperty("monthfilter", this.mMonthFilter);

    }

    public void postProcessingConnection(HttpUrlConnectionWrapper connectionWrapper) throws Exception{
        // Parses the raw response into grouped items; for cached snapshot types it then mirrors
        // the page into the database.
        mSnapItemList = new SnapItems(mGroupSpecsClass,getRawResponceString());
        if (SnapShot.isCachedType(mSnapShotType)) {
            try {
                // An empty result (count 0 and an empty, non-null item list) removes the stored
                // page instead of storing empty text.
                if (mSnapItemList.getCount() == 0 && mSnapItemList.getItems() != null && mSnapItemList.getItems().size() == 0) {
                    DB_Helper.getInstance(context).removeSnapshotItemsContent(mSnapShotID, mDestinationID, mPage);
                } else {
                    // Stored as UTF-8 bytes, which matches the UTF-8 decode in loadSnapShotItems.
                    DB_Helper.getInstance(context).updateSnapshotItemsContent(mSnapShotID, mDestinationID, mPage,
                            getRawResponceString().getBytes("UTF-8"));
                }
            } catch (Exception e) {
                // Database errors are logged and swallowed, so a caching failure does not fail a
                // transaction that has already parsed its response.
                BackupLog.log(Level.SEVERE, SnapShotItemsTransaction.class, "postProcessingConnection", "error while updating snapshot items content", e);
            }
        }
    }

    /* public setters / getters */

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        this.mPage = page;
    }

    public int getItemAmountPerPage() {
        return mItemAmountPerPage;
    }

    public void setItemAmountPerPage(int itemAmountPerPage) {
        this.mItemAmountPerPage = itemAmountPerPage;
    }

    public String getCurrentSnapShotID() {
        return mSnapShotID;
    }

    public String getDestinationID() {
        return mDestinationID;
    }

    public SnapItems getSnapItemList() {
        return mSnapItemList;
    }

    @Override
    protected SnapShotResponse getSnapShotResponse() {
        return mSnapItemList;
    }

    public String getParentId(){
        if(mSnapItemList == null)
            return null;
        return mSnapItemList.getParentId();
    }

    public int getItemCount(){
        // Returns 0 before any list has been loaded.
        return mSnapItemList == null ? 0 : mSnapItemList.getCount();
    }

    /* Cached related */

    /**
     * Connect if no cached content
     */
    public void loadSnapShotItems() {
        loadSnapShotItems(false);
    }

    /**
     * Connect in any case if forceConnectivity is set, otherwise only if no cached content
     */
    public void loadSnapShotItems(boolean forceConnectivity) {
        loadSnapShotItems(forceConnectivity, true);
    }

    /**
     * Connect if no cached content or if forceConnectivity is set (the cached content is removed then)
     */
    public void loadSnapShotItems(boolean forceConnectivity, boolean scanResult) {
        /* If cached type snap shot - get data from database */
        if (SnapShot.isCachedType(mSnapShotType)) {
                /* Get data from database */
            if(!forceConnectivity) {
                // Reads the stored page for mPage. A null result leaves mSnapItemList as it was,
                // while any read or parse error clears it so the network path below runs.
                try {
                    // The cache is read for the page that mPage is set to.
                    byte[] data = DB_Helper.getInstance(context).getSnapshotItemsContent(mSnapShotID, mDestinationID, mPage);
                    if (data != null) {
                        mSnapItemList = new SnapItems(mGroupSpecsClass, new String(data, "UTF-8"));
                    }
                } catch (Exception e) {
                    mSnapItemList = null;
                }
                // When a list is held, the listener gets onConnectionEnd directly and no request
                // is made, so callers receive the same callback for cached and fresh data.
                if (mSnapItemList != null) {
                    if (mISnapConnection != null)
                        mISnapConnection.onConnectionEnd(this);
                    return;
                }
            }else {
                try {
                    // A forced reload drops the stored page first. A failure here is only logged,
                    // and the request still goes ahead.
                    DB_Helper.getInstance(context).removeSnapshotItemsContent(mSnapShotID, mDestinationID, mPage);
                } catch (Exception e) {
                    BackupLog.log(Level.SEVERE, SnapShotItemsTransaction.class, "postProcessingConnection", "error removing snap content", e);
                }
            }
        }
        // Reached for non-cached types, forced reloads and cache misses; scanResult is passed to
        // connect unchanged.
        connect(scanResult);
    }
}
