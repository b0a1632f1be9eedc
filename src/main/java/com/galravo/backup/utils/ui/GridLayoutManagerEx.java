/*
 * Lays out a grid in which each adapter position gets a width that is a fraction of the span
 * count. The fractions are turned into whole span counts when they are set, using the span count
 * at that moment, and stored in a map keyed by position. The map key -1 holds the default for
 * positions that have no entry. init sets the default to half width and installs a SpanSizeLookup
 * that reads the map.
 */
package com.galravo.backup.utils.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

import java.util.HashMap;

public class GridLayoutManagerEx extends GridLayoutManager {

    public enum SpanSizeType {

        SPAN_FULL(1f),
        SPAN_HALF(0.5f),
        /**
         * With a span count of 3, 3 * 0.33333334f is not below 1, so this yields 1 span, and 6
         * yields 2.
         */
        SPAN_ONE_THIRD(0.33333334f),
        SPAN_TWO_THIRD(0.6666667f),
        SPAN_QUARTER(0.25f),
        SPAN_THREE_QUARTERS(0.75f);

        private final float multiplier;

        SpanSizeType(float multiplier) {
            this.multiplier = multiplier;
        }

        public int getMultiplied(int val) {
            // The cast truncates, so SPAN_HALF of 3 spans gives 1, and SPAN_QUARTER of 1 span
            // gives 0.
            return (int)(val*multiplier);
        }
    }

    public static final int DEFAULT_SPAN_BEHAVIOUR_INDEX = -1;

    /**
     * Maps adapter position to span count, with key -1 as the fallback.
     */
    public HashMap<Integer, Integer> spans = new HashMap<Integer, Integer>();

    public GridLayoutManagerEx(Context context, int spanCount) {
        super(context, spanCount);
        init();
    }

    public GridLayoutManagerEx(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        init();
    }

    public GridLayoutManagerEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The stored count is fixed here, so a later change to the span count does not update it.
     */
    public void setSpanSizeByIndex(int index, SpanSizeType spanSizeType) {
        spans.put(index, spanSizeType.getMultiplied(getSpanCount()));
    }

    public void setDefaultSpanBehaviour(SpanSizeType spanSizeType) {
        setSpanSizeByIndex(DEFAULT_SPAN_BEHAVIOUR_INDEX, spanSizeType);
    }

    /**
     * Positions at or beyond itemSpans.length keep any entry they already have. A null array only
     * resets the default.
     */
    public void setSpans(GridLayoutManagerEx.SpanSizeType[] itemSpans, GridLayoutManagerEx.SpanSizeType emptyItemSpan) {

        setSpanSizeByIndex(GridLayoutManagerEx.DEFAULT_SPAN_BEHAVIOUR_INDEX, emptyItemSpan);

        if (itemSpans != null) {
            for (int i = 0; i < itemSpans.length; i++) {
                setSpanSizeByIndex(i, itemSpans[i]);
            }
        }
    }

    private void init() {

        // Sets the -1 key before the lookup is installed, so the fallback read in getSpanSize
        // finds a value.
        setSpanSizeByIndex(DEFAULT_SPAN_BEHAVIOUR_INDEX, SpanSizeType.SPAN_HALF);

        setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                Integer result = spans.get(position);
                if (result == null) {
                    result = spans.get(DEFAULT_SPAN_BEHAVIOUR_INDEX);
                }
                // A count truncated to 0 is raised to 1, so an item always takes at least one
                // span.
                if (result == 0) result = 1;
                return result;
            }
        });
    }
}
