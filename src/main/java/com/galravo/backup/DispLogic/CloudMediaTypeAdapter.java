/*
 * Lists SnapItems one row per item, titled by the content type's string or by the item's name when
 * no type is set, using the snapshot-list row layout with its subtitle hidden. The constructor
 * sorts the caller's Vector in place by content-type weight. For three NetSettings profiles, an
 * extra SMS row is appended after the items and tagged null rather than with an item.
 */
package com.galravo.backup.DispLogic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galravo.backup.AppData.SnapShot.SnapItem;
import com.galravo.backup.R;
import com.galravo.backup.network.NetSettings;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * This class is an adapter for a list view that shows the media types of SnapItems.
 */
public class CloudMediaTypeAdapter extends BaseAdapter
{
	private Context mContext = null;
	/**
	 * The same Vector the caller passed in, which the constructor reorders.
	 */
	private Vector<SnapItem> mSnapItems = null;
	
	/**
	 * The constructor.
	 * @param context Application context.
	 * @param snapItems A SnapItems List to create the adapter over.
	 */
	public CloudMediaTypeAdapter(Context context, Vector<SnapItem> snapItems)
	{
		this.mContext = context;
		this.mSnapItems = snapItems;

		// Sorts by ascending orderWeight, and null items or items with no content type sort last.
		// For example, weights 3 and 1 compare as 2, which puts the weight-1 item first.
		Collections.sort(mSnapItems, new Comparator<SnapItem>() {

			@Override
			public int compare(SnapItem snapItem1, SnapItem snapItem2) {
				if(snapItem1 == null)
					return snapItem2 == null ? 0 : 1;
				if(snapItem2 == null)
					return -1;

				if(snapItem1.getContentType() == null)
					return snapItem2.getContentType() == null ? 0 : 1;
				if(snapItem2.getContentType() == null)
					return -1;

				return snapItem1.getContentType().orderWeight - snapItem2.getContentType().orderWeight;
			}
		});
	}

	/*
	 * The rest of the code belongs to Base Adapter
	 */
	public int getCount()
	{
		// For the three listed profiles the count is one more than the number of items, and that
		// last position is the SMS row built in getView.
		return ((NetSettings.profile == NetSettings.ProfileName.ORANGE)||(NetSettings.profile == NetSettings.ProfileName._012) || (NetSettings.profile == NetSettings.ProfileName.SMILE_012))? this.mSnapItems.size()+1: this.mSnapItems.size();
	}

	public Object getItem(int position)
	{
		return this.mSnapItems.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = View.inflate(this.mContext, R.layout.cloud_title_list_record, null);
		}
		
		// The subtitle is hidden on every row, including recycled ones.
		convertView.findViewById(R.id.cloud_main_subtitle_text).setVisibility(View.GONE);
		
		// A position past the items can only be the extra SMS row counted in getCount.
		if (position >= this.mSnapItems.size())
		{
			AbstractActivity.setText((TextView)convertView.findViewById(R.id.cloud_main_title_text), R.string.My_Cloud_SnapItem_Type_SMS);
			AbstractActivity.setText((TextView)convertView.findViewById(R.id.cloud_main_subtitle_text), R.string.My_Cloud_SnapItem_Type_SMS_sub);
			convertView.setTag(null);
			return convertView;
		}
		SnapItem item = this.mSnapItems.get(position);

		if (item.getContentType() != null)
		{
			// strRId is a string resource id; an item with no content type shows its name instead.
			AbstractActivity.setText((TextView)convertView.findViewById(R.id.cloud_main_title_text), item.getContentType().strRId);
		}
		else
		{
			AbstractActivity.setText((TextView)convertView.findViewById(R.id.cloud_main_title_text), item.getName());
		}
		
		convertView.setTag(item);
		return convertView;
	}
}
