/*
 * ViewHolder for one titled block of snapshot items: a heading above a horizontal, two-row grid of
 * thumbnails. Its cells are 100 dp squares with 2 dp margins. SnapGroupsAdapter creates these
 * holders, and each bind installs a fresh ImageBlockGridAdapter.
 */
package com.galravo.backup.DispLogic.HomePage;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galravo.backup.AppData.SnapShot.SnapItem;
import com.galravo.backup.R;

import java.util.Vector;

class SnapGroupItemHolder extends RecyclerView.ViewHolder {
    private Context context = null;
    private TextView mTitle = null;
    private RecyclerView mGridView = null;

    private SnapGroupItemHolder(View itemView) {
        super(itemView);

        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        mTitle = (TextView) itemView.findViewById(R.id.home_cloud_image_block_title);

        mGridView = (RecyclerView) itemView.findViewById(R.id.home_cloud_image_block_grid);

        // Two spans on a horizontal orientation means two rows that fill column by column. The
        // final argument reverses the layout, so items start from the far end.
        mGridView.setLayoutManager(new GridLayoutManager(context, 2, LinearLayoutManager.HORIZONTAL, true) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                // Reads the context field each time it runs, not at construction; getInstance
                // assigns that field right after the constructor returns. At density 3.0 a cell is
                // 300 px square with 6 px margins.
                RecyclerView.LayoutParams _layoutParams = super.generateDefaultLayoutParams();
                _layoutParams.width = _layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
                int _margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
                _layoutParams.topMargin = _layoutParams.bottomMargin = _layoutParams.rightMargin = _layoutParams.leftMargin = _margin;
                return _layoutParams;
            }

            @Override
            public boolean canScrollVertically() {
                // Vertical scrolling is turned off so the outer list handles vertical swipes and
                // this grid scrolls only sideways.
                return false;
            }
        });
    }

    public static SnapGroupItemHolder getInstance(Context context) {
        SnapGroupItemHolder itemHolder = new SnapGroupItemHolder(LayoutInflater.from(context).inflate(R.layout.home_cloud_image_block, null));
        itemHolder.context = context;
        return itemHolder;
    }

    /**
     * Replaces the grid's adapter on every bind instead of updating the existing one.
     */
    public void setSnapItems(Vector<SnapItem> snapItems) {
       mGridView.setAdapter(new ImageBlockGridAdapter(context, snapItems));
    }

    public void setTitle(CharSequence title){
        mTitle.setText(title);
    }
}
