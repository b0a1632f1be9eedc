/*
 * A GridView that holds back its adapter until the grid has a measured height, so the item views
 * the adapter builds can size themselves from that height. setAdapter stores the adapter and
 * attaches it at once only when a height is already known. onMeasure attaches the stored adapter
 * after each measure pass.
 */
package com.galravo.backup.DispLogic;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

public class GridTable extends GridView 
{
	private ListAdapter adapter = null;

	public GridTable(Context context) {
		super(context);
	}

	public GridTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridTable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) 
	{
		// Before the first layout the measured height is 0, so attaching here would build items
		// from a zero height.
		if(getMeasuredHeight() > 0){
			super.setAdapter(adapter);
		}
		this.adapter = adapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (adapter != null) {
			// This runs on every measure pass, so the adapter is set again each time and its views
			// are rebuilt with the current size.
			super.setAdapter(adapter);
		}
	}	
	
	/**
	 * These spacing getters exist only from API 16; older versions count the spacing as 0.
	 */
	public int getVerticalSpace() {return (Build.VERSION.SDK_INT >= 16) ? super.getVerticalSpacing() : 0;	}
	public int getHorizontalSpace() {return (Build.VERSION.SDK_INT >= 16) ? super.getHorizontalSpacing() : 0;	}
}
