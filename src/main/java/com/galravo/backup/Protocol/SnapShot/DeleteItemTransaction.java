/*
 * Asks the server to delete selected snapshot items from a folder and reads back which deletions
 * failed. The request carries the snapshot id, the comma-separated item ids and the folder id as
 * query parameters. After the connection, the raw reply is parsed into a response. Its status
 * drives the base class callbacks, and callers can query its failed-item list.
 */
package com.galravo.backup.Protocol.SnapShot;

import com.galravo.backup.AppData.SnapShot.SnapItem;
import com.galravo.backup.AppData.SnapShot.SnapItems;
import com.galravo.backup.AppData.SnapShot.SnapShotResponse;
import com.galravo.backup.network.HttpUrlConnectionWrapper;

import java.io.IOException;
import java.util.TreeMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeleteItemTransaction extends AbstractItemTransaction<DeleteItemTransaction> {

    private String mParentId = null;

    private DeleteItemResponce mDeleteResponce = null;

    public DeleteItemTransaction (ISnapConnection<DeleteItemTransaction> iConnection,
                                  String snapShotId, String folderId, TreeMap<SnapItems.IGroupSpecs, Vector<SnapItem>> selectedItems)
    {
        // The endpoint path is passed to the superclass, whose constructor also computes the item
        // id list and selection count from selectedItems.
        super("mobile/deleteitems.aspx", iConnection,snapShotId,selectedItems);
        mParentId = folderId;

    }

    @Override
    public void prepareHeadersAndData(HttpUrlConnectionWrapper conWrap) {
        // Base headers are set first, then the three query values; ids holds a string such as
        // "5,9".
        super.prepareHeadersAndData(conWrap);
        conWrap.setQueryProperty("snapshotid", mSnapShotId);
        conWrap.setQueryProperty("ids", mItemsIdList);
        conWrap.setQueryProperty("folder", mParentId);
    }

    @Override
    public void postProcessingConnection(HttpUrlConnectionWrapper conWrap) throws Exception {
        // Parses the whole raw reply text at once; until this runs, the status and failed-id
        // queries return their empty defaults.
        mDeleteResponce = new DeleteItemResponce(getRawResponceString());
    }

    public boolean isDeleteSucceeded() {

        if (mDeleteResponce == null ) {
            return false;
        }
        return (mDeleteResponce.getStatus() == SnapShotResponse.Status.SUCCESS);

    }

    /**
     * Returns the response's own vector of ids the server did not delete, or a fresh empty vector
     * before a response exists.
     */
    public Vector<String> getFiledItemIDList() {
        if (mDeleteResponce == null) {
            return new Vector<String>();
        }

        return mDeleteResponce.mFailedItemList;
    }

    @Override
    protected SnapShotResponse getSnapShotResponse() {
        return mDeleteResponce;
    }

    private class DeleteItemResponce extends SnapShotResponse{

        private final String TAG_FAILED_ITEMS = "failed_items";
        private final String TAG_ITEM = "item";
        private boolean mInsideFailedItems = false;

        private Vector<String> mFailedItemList = new Vector<String>();

        private DeleteItemResponce(String responceString) {
            parseSnapShotResponse(responceString);
        }


        @Override
        protected void parse(XmlPullParser parser) throws XmlPullParserException, IOException {

            // Handles the single event the parser is on, with mInsideFailedItems carrying state
            // between calls so only item tags nested inside failed_items are collected.
            int eventType = parser.getEventType();
            //Found opening tag <>
            if (eventType == XmlPullParser.START_TAG) {
                if (mInsideFailedItems && TAG_ITEM.equals(parser.getName())) {
                    // nextText consumes the item's text and leaves the parser on its end tag, so
                    // eventType is refreshed; that end tag is named item and does not clear the
                    // flag.
                    mFailedItemList.add(parser.nextText());
                    eventType = parser.getEventType();
                } else if (TAG_FAILED_ITEMS.equals(parser.getName())) {
                    mInsideFailedItems = true;
                }
            }

            //Found closing tag </>
            if (eventType == XmlPullParser.END_TAG) {
                if (TAG_FAILED_ITEMS.equals(parser.getName())) {
                    mInsideFailedItems = false;
                }
            }
        }
    }

}
