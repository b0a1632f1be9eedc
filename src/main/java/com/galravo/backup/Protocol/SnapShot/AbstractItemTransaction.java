/*
 * Builds the shared state for snapshot transactions that act on chosen items: the snapshot id, a
 * comma-separated list of the selected item ids and how many were selected. The list and count are
 * computed once, in the constructor, so later selection changes do not alter a built transaction.
 */
package com.galravo.backup.Protocol.SnapShot;

import com.galravo.backup.AppData.SnapShot.SnapItem;
import com.galravo.backup.AppData.SnapShot.SnapItems;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public abstract class AbstractItemTransaction<T extends AbstractItemTransaction> extends AbstractSnapTransaction{

    protected String mSnapShotId = null;
    protected String mItemsIdList = null;
    protected int mSelectedItemCount = 0;

    protected AbstractItemTransaction(String fileName, ISnapConnection<T> iConnection,
                                      String snapShotId, TreeMap<SnapItems.IGroupSpecs, Vector<SnapItem>> selectedItems) {
        super(fileName, iConnection);
        mSnapShotId = snapShotId;
        mItemsIdList = composeSnapItemsIdList(selectedItems);
    }

    /**
     * Walks groups in the map's key order and each group's items in vector order, keeping only
     * selected ones; e.g. ids 5 (selected), 7 (not), 9 (selected) give "5,9" and a count of 2. A
     * null map gives an empty string and a count of 0.
     */
    private String composeSnapItemsIdList(TreeMap<SnapItems.IGroupSpecs, Vector<SnapItem>> selectedItems) {

        if (selectedItems==null)
            return "";

        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<SnapItems.IGroupSpecs, Vector<SnapItem>>> it = selectedItems.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SnapItems.IGroupSpecs, Vector<SnapItem>> pair = it.next();
            for (SnapItem item : pair.getValue())
                if (item.isSelected()) {
                    if(sb.length() != 0) sb.append(",");
                    sb.append(item.getID());
                    ++mSelectedItemCount;
                }
        }
        return sb.toString();
    }

    public int getSelectedItemCount() {
        return mSelectedItemCount;
    }
}
