/*
 * Adapter for the outer list of date groups; each row is a SnapGroupItemHolder that shows one
 * group's title and its items. The group keys are copied into an array once, in the constructor;
 * position i maps to keySet[i], in the iteration order of the map's key set.
 */
package com.galravo.backup.DispLogic.HomePage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.galravo.backup.AppData.SnapShot.SnapItems;

import java.util.Vector;

class SnapGroupsAdapter extends RecyclerView.Adapter<SnapGroupItemHolder> {
    private final SnapItems mSnappedItems;
    private SnapItems.DateGrouping[] keySet = null;
    private final Context mContext;

    public SnapGroupsAdapter(Context context, SnapItems<SnapItems.DateGrouping> snappedItems){
        this.mSnappedItems = snappedItems;

        // Taken once, so keys added to the map later have no position in this array.
        keySet = snappedItems.getItems().keySet().toArray(new SnapItems.DateGrouping[0]);

        mContext = context;
    }

    @Override
    public SnapGroupItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return SnapGroupItemHolder.getInstance(mContext);
    }

    @Override
    public void onBindViewHolder(SnapGroupItemHolder snapGroupItemHolder, int i) {
        // The raw Vector cast accepts whatever collection type the map stores for this key.
        snapGroupItemHolder.setSnapItems((Vector) mSnappedItems.getItems().get(keySet[i]));
        snapGroupItemHolder.setTitle(keySet[i].getTitle());
    }

    @Override
    public int getItemCount() {
        // Zero when either the container or its map is null; otherwise the live map size.
        return (mSnappedItems==null||mSnappedItems.getItems()==null)?0:mSnappedItems.getItems().size();
    }
}
