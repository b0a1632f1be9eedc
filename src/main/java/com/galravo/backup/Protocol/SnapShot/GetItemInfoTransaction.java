/*
 * Fetches metadata for one snapshot item: the constructor builds an ItemInfo and immediately
 * performs the request, sending the item and snapshot IDs as query properties and parsing the raw
 * response text into that ItemInfo, which getItemInfo returns.
 */
package com.galravo.backup.Protocol.SnapShot;

import com.galravo.backup.AppData.SnapShot.ItemInfo;
import com.galravo.backup.AppData.SnapShot.SnapShotResponse;
import com.galravo.backup.network.HttpUrlConnectionWrapper;

public class GetItemInfoTransaction extends AbstractSnapTransaction<GetItemInfoTransaction> {

    private final ItemInfo mItemInfo;

    public GetItemInfoTransaction(final String pSnapShotID, final String pItemID) {
        super("mobile/getiteminfo.aspx", null);
        // Assigned before connect, because prepareHeadersAndData and postProcessingConnection read
        // it during the request.
        mItemInfo = new ItemInfo(pSnapShotID,pItemID);
        connect(false);
    }

    @Override
    protected SnapShotResponse getSnapShotResponse() {
        return mItemInfo;
    }

    @Override
    public void prepareHeadersAndData(final HttpUrlConnectionWrapper conn) {
        super.prepareHeadersAndData(conn);
        conn.setQueryProperty("Localid", mItemInfo.getItemID());
        conn.setQueryProperty("snapshotid", mItemInfo.getSnapShotID());
    }

    @Override
    public void postProcessingConnection(final HttpUrlConnectionWrapper conn) throws Exception {
        mItemInfo.parseItem(getRawResponceString());
    }

    public ItemInfo getItemInfo() {
        return mItemInfo;
    }
}
