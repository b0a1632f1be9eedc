/*
 * Expandable list that keeps every group open: all groups are expanded when the adapter is set,
 * and any collapse is undone at once. It accepts only a CloudMediaItemsAdapter and hides the group
 * indicator. It passes each scroll state to the adapter and refreshes the adapter when a fling
 * ends. While scrolling, it can write the title of the topmost group into a header TextView. The
 * public listener setters only store the caller's listeners, and the internal listeners installed
 * in _init forward events to them.
 */
package com.galravo.backup.DispLogic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galravo.backup.AppData.SnapShot.SnapItems;

public class CloudCustomGridView extends ExpandableListView {
    /**
     * Holds the previous scroll state, used to detect the moment a fling stops.
     */
    private int mLastScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private CloudMediaItemsAdapter mAdapter = null;
    private OnScrollListener mOnScrollListener = null;
    private OnGroupCollapseListener mOnGroupCollapseListener = null;

    @SuppressWarnings("FieldCanBeLocal")
    private int mScrollingDirection = 1;

    /**
     * Optional label that mirrors the title of the group currently at the top of the list.
     */
    private TextView mHeader = null;

    public CloudCustomGridView(Context context) {
        super(context);
        _init();
    }

    public CloudCustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public CloudCustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _init();
    }

    public void setHeader(TextView timeTextView) {
        mHeader = timeTextView;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        // The plain ListAdapter overload always throws after reaching super, so only the
        // expandable overload can be used.
        throw new RuntimeException("This class extension supports only adapter of type " +
                                   CloudMediaItemsAdapter.class);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // super runs before the type check, so a wrong adapter is already attached when the
        // exception is thrown.
        super.setAdapter(adapter);

        if(!(adapter instanceof CloudMediaItemsAdapter))
            throw new RuntimeException("This class extension supports only adapter of type " +
                                       CloudMediaItemsAdapter.class);

        mAdapter = (CloudMediaItemsAdapter) adapter;

        if(mHeader != null && mAdapter.getGroup(0) != null)
            mHeader.setText(((SnapItems.IGroupSpecs) mAdapter.getGroup(0)).getTitle());

        // Expands every group up front; the collapse listener keeps them expanded.
        for(int i = 0; i < adapter.getGroupCount(); i++) {
            expandGroup(i);
        }
    }

    private void _init() {

        // These calls go to super because this class overrides both listener setters to only store
        // external listeners.
        super.setGroupIndicator(null);

        super.setOnScrollListener(new OnScrollListener() {
            // Starts at Integer.MAX_VALUE, so the first scroll at item 0 gives a direction of
            // -2147483647; after that, moving from item 3 to item 5 gives 2.
            private int lastVisibleItem = Integer.MAX_VALUE;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mAdapter.setScrollState(scrollState);
                // When a fling ends, the adapter is told to rebind the visible rows.
                if(mLastScrollState == OnScrollListener.SCROLL_STATE_FLING &&
                   scrollState != OnScrollListener.SCROLL_STATE_FLING) {
                    mAdapter.notifyDataSetChanged();
                }

                mLastScrollState = scrollState;

                if(mOnScrollListener != null)
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                mScrollingDirection = firstVisibleItem - lastVisibleItem;
                lastVisibleItem = firstVisibleItem;

                try {
                    // The first visible child's tag is read as a group index. If there is no child
                    // or the tag is not an Integer, the exception is swallowed and the header
                    // keeps its old title.
                    if( mHeader != null )
                        mHeader.setText(
                            ((SnapItems.IGroupSpecs)
                             mAdapter.getGroup((Integer) view.getChildAt(0).getTag()))
                            .getTitle());

                } catch(Exception ex) {
                }

                if(mOnScrollListener != null) mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                                                                         totalItemCount);
            }
        });

        super.setOnGroupCollapseListener(new OnGroupCollapseListener() {

            public void onGroupCollapse(int groupPosition) {
                // The group is re-expanded before the caller is notified, so the caller hears of a
                // collapse that has already been undone.
                expandGroup(groupPosition);

                if(mOnGroupCollapseListener != null) mOnGroupCollapseListener.onGroupCollapse(groupPosition);
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    @Override
    public void setOnGroupCollapseListener(OnGroupCollapseListener onGroupCollapseListener) {
        mOnGroupCollapseListener = onGroupCollapseListener;
    }
}
