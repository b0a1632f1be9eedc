/*
 * Feeds the settings list with the enum options whose enabled flag is set, in declaration order.
 * Each row shows the option's string and icon, and views are recycled through a ViewHolder stored
 * in the row's tag.
 */
package com.galravo.backup.DispLogic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;

import java.util.Vector;

public class ExtendedSettingsListAdapter extends BaseAdapter
{
	public enum ExtendedSettingsOption
	{
		MY_ACCOUNT			(R.string.Settings_MyAccount, R.drawable.ico_my_account_settings, true),
		NETWORK_SETTINGS    (R.string.NetworkInterfaceSettingsTitle, R.drawable.ico_application_settigns, true),
		/**
		 * These flags are read from provider settings once, when the enum class is initialized;
		 * later setting changes reach the list only if isEnabled is changed directly.
		 */
		SHARE_APP           (R.string.Settings_ShareApp, R.drawable.ico_application_settigns, GProp.ProviderSetting.isShareAppEnabled()),
		SET_BACKUP_FOLDERS  (R.string.Settings_add_folders, R.drawable.ico_application_settigns, GProp.ProviderSetting.isToEnableFolderSelection());
		
		public final int stringResourceId;
		public final int iconResourceId;
		public boolean isEnabled;

		private ExtendedSettingsOption(int resourceId, int iconResId, boolean isEnabled)
		{
			stringResourceId = resourceId;
			iconResourceId = iconResId;
			this.isEnabled = isEnabled;
		}
	};
	
	/**
	 * Filled once in the constructor, so the list reflects the enabled flags as they were when the
	 * adapter was built.
	 */
	public Vector <ExtendedSettingsOption> extendedSettingsOptions = new Vector <ExtendedSettingsOption> ();

	static class ViewHolder
	{
		protected TextView tView;
		protected ImageView iView;
	}

	private final LayoutInflater mInlater;

	public ExtendedSettingsListAdapter(Context context)
	{
		super();

		mInlater = LayoutInflater.from(context);
		
		for (ExtendedSettingsOption option : ExtendedSettingsOption.values())
			if (option.isEnabled)
				extendedSettingsOptions.add(option);
	}

	@Override
	public int getCount() 
	{
		return extendedSettingsOptions.size();
	}

	@Override
	public Object getItem(int location)
	{
		return extendedSettingsOptions.get(location);
	}

	@Override
	public long getItemId(int location)
	{
		ExtendedSettingsOption record = (ExtendedSettingsOption) getItem(location);
		
		// The ID is the enum ordinal, not the position; for example, with SHARE_APP disabled,
		// position 2 holds SET_BACKUP_FOLDERS with ID 3.
		return (record == null) ? -1 : record.ordinal();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		// A recycled row already carries its ViewHolder in its tag, so findViewById runs only for
		// newly inflated rows.
		if (convertView == null)
		{
			convertView = mInlater.inflate(R.layout.manlistrecord, null);
			holder = new ViewHolder();

			holder.tView = (TextView) convertView.findViewById(R.id.TextView01);
			holder.iView = (ImageView) convertView.findViewById(R.id.ImageView01);

			convertView.setTag(holder);
		} 
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		ExtendedSettingsOption extendedSettingsOption = extendedSettingsOptions.get(position);

		AbstractActivity.setText(holder.tView, extendedSettingsOption.stringResourceId);
		holder.iView.setImageResource(extendedSettingsOption.iconResourceId);

		return convertView;
	}
}
