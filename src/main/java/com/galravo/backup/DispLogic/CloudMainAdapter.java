/*
 * Backs a list of SnapShots from a SnapShotList by inflating one cloud_title_list_record row per
 * entry, showing the type's icon and title plus a subtitle chosen per type. Count, items and rows
 * are all read live from mSnapshotList.getSnapshots() on each call. Each row is tagged with its
 * SnapShot so code holding the row view can recover the entry.
 */
package com.galravo.backup.DispLogic;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.backup.AppData.SnapShot.SnapShot;
import com.galravo.backup.AppData.SnapShot.SnapShotList;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;
import com.galravo.backup.utils.Utils;

/**
 * This class is an adapter for a list view that shows the SnapShots.
 */
public class CloudMainAdapter extends BaseAdapter
{
	private Context		context			= null;
	/**
	 * Held by reference, not copied; every count and row is read through it on each call.
	 */
	private SnapShotList	mSnapshotList	= null;
	
	/**
	 * The constructor.
	 * @param context application context.
	 * @param snapshotList the list of SnapShots to show.
	 */
	public CloudMainAdapter(Context context, SnapShotList snapshotList)
	{
		this.context = context;
		this.mSnapshotList = snapshotList;
	}

	
	/*
	 * The rest of the code belongs to Base Adapter
	 */
	public int getCount()
	{
		return this.mSnapshotList.getSnapshots().size();
	}

	public Object getItem(int position)
	{
		return this.mSnapshotList.getSnapshots().get(position);
	}
	
	
	/**
	 * Delegates to the SnapShotList for the message text of the given type.
	 */
	public String getEmptySnapShotMessage(SnapShot.Type type)
	{
		return this.mSnapshotList.getEmptySnapshotMessage(type);
	}

	public long getItemId(int position)
	{
		// The position doubles as the id, so an id follows the slot and not the SnapShot in it.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused, and every field set below is overwritten, so no text or icon
		// from the previous SnapShot remains.
		if (convertView == null)
		{			
			convertView = View.inflate(this.context, R.layout.cloud_title_list_record, null);
		}
		
		SnapShot snapShot = this.mSnapshotList.getSnapshots().get(position);
		convertView.setTag(snapShot);
		
		((ImageView)convertView.findViewById(R.id.cloud_main_img_icon)).setImageResource(snapShot.getType().iconResourceId);
		AbstractActivity.setText((TextView)convertView.findViewById(R.id.cloud_main_title_text), snapShot.getType().resourceTypeId);
		
		String subtext;
		// The subtitle falls back to the type's resourceSubTypeId string whenever no more specific
		// text is available.
		switch (snapShot.getType())
		{
		case PC:
			// An empty SnapShot shows the generic subtitle even if it has a name.
			if (snapShot.isEmpty() || TextUtils.isEmpty(snapShot.getName()))
	    	{
		    	subtext = (String) this.context.getResources().getText(snapShot.getType().resourceSubTypeId);
	    	}
	    	else
	    	{
	    		subtext = snapShot.getName();
	    	}
			break;
			
		case MOBILE:
			// The number comes from GProp.user_msisdn, or from the stored username when that is
			// null or empty, and then passes through Utils.remove972PhoneNumber; the generic
			// subtitle shows only if the result is empty.
			String s_msisdn = Utils.isNullOrEmpty(GProp.user_msisdn) ? GProp.appProperties.getUsername() : GProp.user_msisdn;
			s_msisdn = Utils.remove972PhoneNumber(s_msisdn);
			
			if (Utils.isNullOrEmpty(s_msisdn))
			{
				subtext = (String) this.context.getResources().getText(snapShot.getType().resourceSubTypeId);
			}
			else 
			{
				subtext = s_msisdn;
			}
			
			break;
			
		default:
			subtext = (String) this.context.getResources().getText(snapShot.getType().resourceSubTypeId);
			break;
		}
		
		AbstractActivity.setText((TextView)convertView.findViewById(R.id.cloud_main_subtitle_text), subtext);
		return convertView;
	}
}
