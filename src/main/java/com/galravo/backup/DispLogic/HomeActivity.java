/*
 * Home screen. onCreate registers a sync-complete action that brings Home back to the front and
 * opens the cloud view. It then either leaves onboarding to run or finishes and opens the cloud
 * view directly, unless EXTRA_DONT_START_CLOUD is true. setContentView builds a UI only after
 * provisioning has finished and the authenticator is bound: a single restore button on car phones,
 * or otherwise a two-column, three-row menu grid fed by HomeMenuAdapter. For right-to-left
 * languages the adapter mirrors positions within each row and pads the count to full rows.
 */
package com.galravo.backup.DispLogic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.backup.AppData.CoS;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.SnapShot.SnapShot;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.Boarding.BoardingActivity;
import com.galravo.backup.KitKatSMSRecieverStub.PrepareSmsActivity;
import com.galravo.backup.R;
import com.galravo.backup.ReceiversServices.DataSmsReceiver;
import com.galravo.backup.utils.CustomTextView;

public class HomeActivity extends BackupActivityI 
{
	/**
	 * When this boolean extra is true, Home stays open instead of handing over to the cloud view.
	 */
	public final static String EXTRA_DONT_START_CLOUD = "EXTRA_DONT_START_CLOUD";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		DispManager.setOnSyncCompleteAction(new DispManager.ISyncCompleteAction() 
		{
			@Override
			public void executeAction(final Activity activity) 
			{
				// The action runs against the activity it receives, not necessarily this instance.
				Intent homeIntent = new Intent("il.co.orange.mybox.Home");
				// CLEAR_TOP with SINGLE_TOP reuses an existing Home at the top of the stack
				// instead of stacking a new one.
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(homeIntent);
				
				activity.finish();
				
				// The cloud view is started after Home is back in front, so it opens on top of
				// Home.
				startCloud(activity);
			}
		});
		
		if (!isFinishing())
		{
			// The cloud-view path runs only when startActivityIfNeeded returns false.
			if (!BoardingActivity.startActivityIfNeeded(this))
			{
				//Start cloud view unless the caller asked not to
				if (!getIntent().getBooleanExtra(EXTRA_DONT_START_CLOUD, false))
				{
					// Finishing before the start takes Home off the back stack, so back from the
					// cloud view does not return here.
					finish();
					
					startCloud(this);
				}
			}
			
		}
	}

	@Override
	public void setContentView() 
	{
		// If any of the three conditions fails, this method sets no layout at all.
		if (GProp.pProvisioning != null && GProp.pProvisioning.isProvisioningFinished() && authenticatorBinder != null)
		{
			PrepareSmsActivity.processNotificationRemoveFromDefaults(HomeActivity.this);
			DataSmsReceiver.resumeUI();
			if(GProp.platformConfig.isCarPhone())
			{
				super.setContentView(R.layout.car_restore_screen);
				setText((TextView)findViewById(R.id.txtViewCarRestoreMessage),getResources().getText(R.string.CarPhone_RestoreMainMenuMessage));
				((Button)findViewById(R.id.btnCarRestore)).setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						HomeActivity.this.prepareForRestore(2);
					}
				});
			}
			else
			{
				super.setContentView(R.layout.home_layout);

				GridTable grid = (GridTable)findViewById(R.id.home_grid);
				// GridTable attaches this adapter only once the grid is measured, which the
				// cell-size arithmetic in getView depends on.
				grid.setAdapter(new HomeMenuAdapter(authenticatorBinder.getCurrentCoS()));
				grid.setOnItemClickListener(this);
				grid.setOnItemSelectedListener(this);
				
				if(GProp.ProviderSetting.isAdvertisementEnabled())
				{
					findViewById(R.id.main_tv_advertisement).setVisibility(View.VISIBLE);
					((CustomTextView)findViewById(R.id.main_tv_advertisement)).setText(GProp.pProvisioning.getAdvertisement());
				}
			}
			// Runs for both the car layout and the grid layout.
			resolveExtraOpenActivity();
		}
	}

	private static void startCloud(Activity activity)
	{
		//Start cloud view
		Intent cIntent = new Intent("com.galravo.backup.CloudView");
		// Enums are passed as ordinals, so the receiver must read them with the same enum order.
		cIntent.putExtra("EXTRA_SNAPSHOT_TYPE", SnapShot.Type.MOBILE.ordinal());
		cIntent.putExtra("EXTRA_SNAPSHOT_CONTENT_TYPE", DBconstans.ContentType.Image_File.ordinal());
		activity.startActivity(cIntent);
	}

	@Override
	protected void updateHeaderData() 
	{
		setText(header_subtitle_TextView, "");
	}
	
	class HomeMenuAdapter extends MainListAdapter 
	{
		/**
		 * These two values drive both the cell sizing and the RTL mirroring.
		 */
		private static final int numOfColumns = 2;
		private static final int numOfRows = 3;
		private boolean isRTL = false;
		
		public HomeMenuAdapter(CoS cos)
		{
			super(HomeActivity.this, cos);
			
			isRTL = GProp.appProperties.isLanguageRTL(HomeActivity.this);
		}	
		
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) 
		{
			MenuOption mo = null;
			
			// An ArrayIndexOutOfBoundsException from the lookup leaves mo null, and the cell is
			// then drawn empty.
			try {mo = this.menuOptions.get(convertItemsPosition(position));}
				catch (ArrayIndexOutOfBoundsException aobe){}
			
			HomeViewHolder holder;
			
			if (convertView == null)
			{
				GridTable grid = (GridTable) parent;
				
				// itemHeight is the grid height minus padding and spacing, split over 3 rows:
				// height 900 with no padding or spacing gives 300.
				int itemHeight = (grid.getMeasuredHeight() - (grid.getPaddingTop() + grid.getPaddingBottom() + grid.getVerticalSpace() * (numOfRows - 1)))/numOfRows;
				// The width is split the same way: 1000 wide with padding 20 and 20 and spacing 10
				// gives (1000 - 50) / 2 = 475.
				int itemWidth = (grid.getMeasuredWidth() - (grid.getPaddingLeft() + grid.getPaddingRight() + grid.getHorizontalSpace() * (numOfColumns - 1)))/numOfColumns;
				
				// Inflated without a parent, so the layout params are set explicitly on the next
				// line.
				convertView = LayoutInflater.from(HomeActivity.this).inflate(R.layout.home_grid_item, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
				
				holder = new HomeViewHolder();
				holder.subView = convertView.findViewById(R.id.home_item_subview);// findViewById
				holder.iView = (ImageView)convertView.findViewById(R.id.home_item_img);// findViewById
				holder.tView = (TextView)convertView.findViewById(R.id.home_item_title);// findViewById
				holder.tViewSubTitle = (TextView)convertView.findViewById(R.id.home_item_subtitle);// findViewById
				// The holder is kept in the tag so recycled views skip the findViewById lookups.
				convertView.setTag(holder);
			}
			else holder = (HomeViewHolder)convertView.getTag();

			// Assigned even when null so a recycled holder does not keep a stale option.
			holder.menuOption = mo;
			
			if (mo != null)
			{
				holder.subView.setVisibility(View.VISIBLE);
				holder.iView.setVisibility(View.VISIBLE);
				holder.iView.setPadding(0, 0, 0, 0);
				holder.iView.setImageResource(mo.iconResourceId);
				holder.tView.setText(mo.stringResourceId);
				holder.tViewSubTitle.setVisibility(View.GONE);
				holder.tViewSubTitle.setText("");
			}
			else 
			{
				// An empty cell hides its content but keeps its size in the grid.
				holder.subView.setVisibility(View.GONE);
				holder.iView.setVisibility(View.GONE);
			}
			return convertView;
        }
		
		private int convertItemsPosition(final int position)
		{
			if(!isRTL) return position;
			// With 2 columns, positions 0, 1, 2, 3 map to 1, 0, 3, 2: rows stay in place and
			// columns swap.
			return (position / numOfColumns) * numOfColumns + (numOfColumns- position % numOfColumns -1);
		}
		
		@Override
		public int getCount() 
		{
			if(!isRTL) return super.getCount();
			
			int count = super.getCount();
			// Rounds up to whole rows. With 5 items the count is 6, so mirrored position 5 maps to
			// item 4, while position 4 maps to 5, past the list, and is drawn empty.
			return (count / numOfColumns + (count % numOfColumns > 0 ? 1 : 0)) * numOfColumns;
		}
		
		@Override
		public Object getItem(int position) 
		{
			return super.getItem(convertItemsPosition(position));
		}

		@Override
		public long getItemId(int position) 
		{
			// If the parent lookup throws, as it can for a padded slot, the raw position is used
			// as the id.
			try {return super.getItemId(convertItemsPosition(position));}
				catch (Exception e){}
			return position;
		}
	}
	
	static class HomeViewHolder extends MainListAdapter.ViewHolder 
	{
        TextView tViewSubTitle;
    }
}
