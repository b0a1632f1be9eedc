/*
 * Settings menu screen that lists the enabled settings options from ExtendedSettingsListAdapter
 * and opens the screen for the tapped one.
 */
package com.galravo.backup.DispLogic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.ExtendedSettingsListAdapter.ExtendedSettingsOption;
import com.galravo.backup.R;

import java.util.logging.Level;

public class ExtendedSettingsActivity extends AbstractActivity implements OnItemClickListener {

	private ExtendedSettingsListAdapter mListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A pending low-memory shutdown skips layout setup entirely, leaving the adapter null,
		// which onItemClick checks.
		if (GProp.low_memory_application_close_indicated())
			return;

		try {
			super.setContentView(R.layout.extended_settings);
			mListAdapter = new ExtendedSettingsListAdapter(this);
			((ListView)findViewById(R.id.mainListView)).setAdapter(mListAdapter);
			((ListView)findViewById(R.id.mainListView)).setOnItemClickListener(this);
			header_subtitle_TextView.setText(R.string.Settings);
		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, "Exception upon creation", e);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (mListAdapter != null) {
			// Positions are mapped through the adapter because disabled options are left out, so a
			// position can differ from the enum ordinal.
			ExtendedSettingsOption selectedOption = (ExtendedSettingsOption)mListAdapter.getItem(position);
			if (selectedOption != null) {
				switch (selectedOption) {
				case MY_ACCOUNT:
					startActivity(new Intent(this, MyAccountActivity.class));
					// Only the account screen replaces this one; the other options keep it on the
					// back stack.
					finish();
					break;
				case SET_BACKUP_FOLDERS:
					startActivity(new Intent(this, PickAFolder.class));
					break;
				case SHARE_APP:
					Intent intent = new Intent();

					// Started by class name rather than by class literal.
					intent.setClassName(this,
							"com.galravo.backup.DispLogic.ShareAppActivity");

					startActivity(intent);
					break;
				case NETWORK_SETTINGS:
					startActivity(new Intent(this, SettingsNetworkingInterfaceActivity.class));
					break;
				default:
					break;
				}
			}
		}
	}
}
