/*
 * RecyclerView adapter that shows a vector of SnapItems as thumbnail cells; each cell is an
 * ImageViewHolder, and binding hands it the item at that position. The vector is held by
 * reference, not copied.
 */
package com.galravo.backup.DispLogic.HomePage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.galravo.backup.AppData.SnapShot.SnapItem;

import java.util.Vector;

class ImageBlockGridAdapter extends RecyclerView.Adapter<ImageViewHolder> {
    private final Context context;
    private final Vector<SnapItem> mSnapItems;

    public ImageBlockGridAdapter(Context context, Vector<SnapItem> snapItems) {
        this.context = context;
        this.mSnapItems = snapItems;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return ImageViewHolder.getInstance(context, ImageBlockGridAdapter.this);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder imageViewHolder, int i) {
        imageViewHolder.setSnapItem(mSnapItems.get(i));
    }

    @Override
    public int getItemCount() {
        // A null vector counts as zero items.
        return mSnapItems==null?0:mSnapItems.size();
    }
}
