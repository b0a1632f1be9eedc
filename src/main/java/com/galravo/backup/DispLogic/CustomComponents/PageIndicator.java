/*
 * A horizontal row of page markers drawn from a LayerDrawable. setTotalPages adds or removes one
 * weighted ImageView per page, then calls setCurrentPage, which repaints the background of every
 * child. Layer 0 marks pages not yet reached, layer 1 the current page, and layer 2, when present,
 * pages up to the highest page reached so far. The drawable is set during construction and can be
 * replaced by either setter, but the new drawable only shows up on the next setCurrentPage call.
 */
package com.galravo.backup.DispLogic.CustomComponents;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galravo.backup.R;

public class PageIndicator extends LinearLayout {

	// First state is normal, second is current, third is visited
	private LayerDrawable mIndicatorDrawable = null;
	/**
	 * Horizontal margin in pixels put on both sides of each page view when it is created; it is 5
	 * unless the styled dimension at index 1 supplies a value, which is rounded.
	 */
	private int mItemMerging = 5;

	private int mTotalPages = 0;
	private int mCurrentPage = 0;
	/**
	 * Highest page index reached so far; setCurrentPage only raises it, except for clamping it
	 * into 0..mTotalPages-1 when the page count shrinks.
	 */
	private int mVisited = 0;

	public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		_init(context, attrs);
	}

	private void _init(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a =
					context.obtainStyledAttributes(attrs, R.styleable.PageIndicator,
							R.attr.page_indicator_default,
							R.style.PageIndicatorDefaultTheme);
			try {
				// Index 0 is the drawable attribute of R.styleable.PageIndicator; if it is set, it
				// must be a LayerDrawable or this cast throws.
				mIndicatorDrawable = (LayerDrawable)a.getDrawable(0);

				mItemMerging = Math.round(a.getDimension(1, mItemMerging));

			} finally {
				a.recycle();
			}
		}

		// Runs when no attributes were given or the attribute drawable was absent, so the
		// indicator always has a drawable to paint with.
		if (mIndicatorDrawable == null) {
			mIndicatorDrawable = (LayerDrawable)context.getResources().
					getDrawable(R.drawable.default_page_indicator);
		}
	}

	public PageIndicator(Context context) {
		this(context, null);

		_init(context, null);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setPageIndicatorDrawable(LayerDrawable drawable) {
		mIndicatorDrawable = drawable;
	}

	public void setPageIndicatorStatesDrawable(int selectedStatePic, int normalStatePic, int visitedStatePic) {
		// -1 means there is no separate visited picture, so visited pages reuse the selected
		// picture; the layer order normal, selected, visited matches the indices read in
		// setCurrentPage.
		if (visitedStatePic == -1)
			visitedStatePic = selectedStatePic;

		mIndicatorDrawable = new LayerDrawable(new Drawable[] {
				getContext().getResources().getDrawable(normalStatePic),
				getContext().getResources().getDrawable(selectedStatePic),
				getContext().getResources().getDrawable(visitedStatePic) });
	}

	public void setTotalPages(int pages) {
		mTotalPages = pages;
		
		// Surplus views are removed from the front and new ones are appended at the end; all of
		// them are alike, and setCurrentPage below repaints every background anyway.
		if (getChildCount() != pages) {
			if (getChildCount() > pages) {
				while (getChildCount() > pages) {
					removeViewAt(0);
				}
			} else {
				while (getChildCount() < pages) {
					ImageView pageItem = new ImageView(getContext());
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					lp.leftMargin = mItemMerging;
					lp.rightMargin = mItemMerging;
					lp.weight = 1;
					lp.gravity = Gravity.CENTER_HORIZONTAL;

					addView(pageItem, lp);
				}
			}
		}

		// Repaints with the stored page so that it is clamped to the new count: for example, with
		// current page 4 of 5, setTotalPages(3) makes page 2 current.
		setCurrentPage(mCurrentPage);
	}

	public void setCurrentPage(int current) {
		// With mTotalPages at 0 this gives -1, which the next check turns into 0.
		if (current >= mTotalPages)
			current = mTotalPages - 1;

		if (current < 0) {
			current = 0;
		}

		if (mVisited >= mTotalPages) {
			mVisited = mTotalPages - 1;
		}

		if (mVisited < 0) {
			mVisited = 0;
		}

		mCurrentPage = current;

		//应该设置为已经访问
		if (mVisited < mCurrentPage)
			mVisited = current;

		for (int i = 0; i <= mVisited; i++) {
			//设置当前页为当前颜色
			if (i == current)
				continue;

			//否则为已访问的颜色
			if (mIndicatorDrawable.getNumberOfLayers() > 2)
				getChildAt(i).setBackground(mIndicatorDrawable.getDrawable(2)); //visited
			else
				getChildAt(i).setBackground(mIndicatorDrawable.getDrawable(0)); //default
		}

		//设置未访问的颜色
		for (int i = mVisited + 1; i < mTotalPages; i++) {
			//设置当前页为当前颜色
			if (i == current)
				continue;

			//否则为默认颜色
			getChildAt(i).setBackground(mIndicatorDrawable.getDrawable(0)); //default
		}

		// Guards the case with no pages, where index 0 has no child view.
		if (getChildCount() > 0)
			getChildAt(current).setBackground(mIndicatorDrawable.getDrawable(1)); //current
	}
}
