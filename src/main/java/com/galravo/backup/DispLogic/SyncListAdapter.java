/*
 * Adapter that shows one progress row per content type. The rows are inflated once, on the first
 * getView, and then kept, so the same views can be fetched later through getItem and updated while
 * a sync runs; convertView is ignored. The mask decides whether a row shows the type's normal icon
 * or its disabled icon and progress look.
 */
package com.galravo.backup.DispLogic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.R;

import java.util.Vector;

public class SyncListAdapter extends BaseAdapter {

	/**
	 * Holds one row's view and its child widgets; it is also set as that view's tag.
	 */
	static class ViewHolder {
		protected View view;
		protected TextView tView_byteCount;
		protected TextView tView_ItemCount;
		protected ProgressBar pBar;
		protected ImageView iView;
		protected ContentType contentType;

		ViewHolder(ContentType contentType) {
			this.contentType = contentType;
		}
	}

	private LayoutInflater mInlater;
	private Vector<ContentType>	contentTypes;
	private Vector<ViewHolder> vHolderList;
	private int mask;

	ContentType currentlyWorkingContentType = null;

	public SyncListAdapter(Context context, Vector<ContentType> contentTypes, int mask) {
		mInlater = LayoutInflater.from(context);
		this.contentTypes = contentTypes;
		vHolderList = null;
		this.mask = mask;
	}

	@Override
	public int getCount() {
		return contentTypes.size();
	}

	@Override
	public ViewHolder getItem(int position) {
		// Returns null until the first getView has built the rows.
		if (null != vHolderList) {
			return vHolderList.get(position);
		}
		return null;
	}

	public ViewHolder getItem(ContentType type) {
		// A type not in the list gives index -1, which returns null before the rows exist and
		// throws afterwards.
		return getItem(contentTypes.indexOf(type));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == vHolderList) {
			// Rows are built from the content types as they stand at this first call.
			this.initHolderVector();
		}

		return vHolderList.get(position).view;
	}

	private void initHolderVector() {
		vHolderList = new Vector<ViewHolder>();
		for (ContentType type : contentTypes) {
			ViewHolder holder = new ViewHolder(type);

			// Content types sharing the File bit use the media record layout
			if ((type.bitWise & ContentType.File.bitWise) == 0) {
				holder.view = mInlater.inflate(R.layout.progresslistrecord, null);
			} else {
				holder.view = mInlater.inflate(R.layout.progresslistrecord_media, null);
			}

			holder.tView_byteCount = (TextView)holder.view.findViewById(R.id.textView_BYTES);
			holder.tView_ItemCount = (TextView)holder.view.findViewById(R.id.textView_SUD);
			holder.pBar = (ProgressBar)holder.view.findViewById(R.id.progressBar_UD);
			// Progress starts at 0 of a maximum of 1, so the bar looks empty until a caller sets
			// real values.
			holder.pBar.setProgress(0);
			holder.pBar.setMax(1);
			holder.iView = (ImageView)holder.view.findViewById(R.id.imageView_UD);
			// Types whose bit is set in the mask get the normal icon; the rest get the disabled
			// icon and the disabled bar drawable.
			if((type.bitWise & mask) != 0) {
				holder.iView.setImageResource(holder.contentType.imageRId);
			} else {
				holder.iView.setImageResource(holder.contentType.disabledImageRId);
				holder.pBar.setProgressDrawable(holder.view.getResources().getDrawable(R.drawable.sync_disabled_pbar_bg));
			}
			holder.view.setTag(holder);
			vHolderList.add(holder);
		}
	}
}
