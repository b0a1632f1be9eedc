/*
 * ViewHolder whose item view is a bare ImageView. Binding a SnapItem starts a
 * CloudThumbBitmapWorkerTask that loads the item's thumbnail into that view, using the shared
 * HomeCloudActivity.snapShotID.
 */
package com.galravo.backup.DispLogic.HomePage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.galravo.backup.AppData.SnapShot.SnapItem;
import com.galravo.backup.DispLogic.CloudThumbBitmapWorkerTask;

class ImageViewHolder extends RecyclerView.ViewHolder {
    private Context context = null;
    private SnapItem mSnapItem = null;
    private ImageView imageView = null;

    private ImageViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView;
    }

    /**
     * The context is assigned after construction, so setSnapItem must not be called on a holder
     * built any other way.
     */
    public static ImageViewHolder getInstance(Context context, ImageBlockGridAdapter imageBlockGridAdapter) {
        ImageViewHolder viewHolder = new ImageViewHolder(new ImageView(context));
        viewHolder.context = context;
        return viewHolder;
    }

    public void setSnapItem(SnapItem snapItem) {
        mSnapItem = snapItem;

        // Width and height are both 96 dp converted to pixels; at a display density of 2.0 that
        // requests 192 by 192. The item's size is passed along with them.
        new CloudThumbBitmapWorkerTask.Builder(context, imageView, HomeCloudActivity.snapShotID, snapItem)
                .setRequestingImageHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, context.getResources().getDisplayMetrics()))
                .setRequestingImageWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, context.getResources().getDisplayMetrics()))
                .setFileSize(snapItem.getSize())
                .execute();
    }
}
