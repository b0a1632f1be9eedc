/*
 * Gates the app behind the access it needs and reports the outcome to its caller as RESULT_OK or
 * RESULT_CANCELED. On API 30 and later without all-files access, it first sends the user to the
 * system setting and checks again on return. It then requests any runtime permission groups still
 * denied. Once those are granted it may send the user to the battery-optimization exemption
 * screen, at most once per seven days, before finishing. Each step that launches another screen
 * defers the result, which then arrives through onRequestPermissionsResult or onActivityResult.
 * The static getActivityIntentIfNeeded lets a caller decide whether to start this screen at all.
 */
package com.galravo.backup.DispLogic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;

import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.AppLogic.PermissionsChecker;
import com.galravo.backup.R;

import java.util.ArrayList;

public class PermissionsRequestActivity extends FragmentActivity {

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; the
	 * codes 6 and 1000 below are matched in onActivityResult instead.
	 */
	private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1;
	/**
	 * Groups found denied when the request was made; onRequestPermissionsResult subtracts the
	 * granted ones from this list, so it must be filled before the system callback arrives.
	 */
	private ArrayList<PermissionsChecker.PermissionsGroup> deniedGroups;
	
	private static final int REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATION_SETTINGS = 1000;
	/**
	 * Preference key under which the time of the last battery prompt is stored, in milliseconds
	 * since the epoch.
	 */
	private static final String REQUEST_CODE_IGNORE_BATTERY_LAST_TIME_REQUESTED = "REQUEST_CODE_IGNORE_BATTERY_LAST_TIME_REQUESTED";
	/**
	 * Minimum gap between two battery-optimization prompts: 7 days, that is 604800000 ms.
	 */
	private static final long REQUEST_CODE_IGNORE_BATTERY_REPEAT_INTERVAL = DateUtils.DAY_IN_MILLIS * 7L;

	private static final int REQUEST_CODE_ASK_FOR_FILE_FULL_ACCESS = 6;

	/**
	 * Identifiers handed to BackupDialog for the two all-files-access dialogs.
	 */
	private static final int DIALOG_FULL_FILE_ACCESS_REQUIRED = 252252;
	private static final int DIALOG_FULL_FILE_ACCESS_NOT_PERMITTED = 252253;

	public PermissionsRequestActivity() {
		this.deniedGroups = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (GProp.low_memory_application_close_indicator == null)
		{
			GProp.low_memory_application_close_indicator = new Object();
		}
		GProp.initApplicationBasic(this);
		super.onCreate(savedInstanceState);
		AbstractActivity.checkConfiguration(this, true);

		setContentView(R.layout.splash);

		// Without all-files access the runtime permission step waits until the user comes back
		// from the system setting; onActivityResult then decides how to continue.
		if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) {
			showFullFileAccessRequired();

		} else {
			checkForPermissions();
		}

	}

	/**
	 * Explains why all-files access is needed. Its single button opens the system setting, while
	 * cancelling ends the activity with RESULT_CANCELED.
	 */
	private void showFullFileAccessRequired() {
		new BackupDialog
				.Builder(DIALOG_FULL_FILE_ACCESS_REQUIRED)
				.setBodyTextViewData(getString(R.string.dialog_access_all_files_permission))
				.setClickListener(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						openManageAllFilesPermission();
					}
				})
				.setCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						dialog.dismiss();
						sendCancelResult();
					}
				})
				.setPositiveButtonData(R.string.Continue)
				.build(this)
				.show();
	}

	/**
	 * Shown when the user returns from the setting still without access. The positive button opens
	 * the setting again and the negative button or a cancel ends with RESULT_CANCELED, so the user
	 * loops until access is granted or they leave.
	 */
	private void showFullFileAccessNotPermitted() {
		new BackupDialog
				.Builder(DIALOG_FULL_FILE_ACCESS_NOT_PERMITTED)
				.setBodyTextViewData(R.string.dialog_access_all_files_permission_not_permitted)
				.setClickListener(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: // GRANT
								openManageAllFilesPermission();
								break;
							case DialogInterface.BUTTON_NEGATIVE: // CANCEL
								sendCancelResult();
								break;
							default:
						}
					}
				})
				.setCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						dialog.dismiss();
						sendCancelResult();
					}
				})
				.setPositiveButtonData(R.string.change_permissions_files)
				.setNegativeButtonData(R.string.Exit)
				.build(this)
				.show();
	}

	/**
	 * Requests only the groups still denied. When none remain it moves on to the battery step, and
	 * it finishes with RESULT_OK here only if that step launched nothing.
	 */
	void checkForPermissions() {
		deniedGroups = PermissionsChecker.listDeniedPermissions(this, true);
		String[] permissionsArray = PermissionsChecker.toPermissionsArray(deniedGroups, true);
		if (permissionsArray != null && permissionsArray.length > 0) {
			ActivityCompat.requestPermissions(this, permissionsArray, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
		} else {
			if(!tryToDisableBatteryOptimizationIfNeeded()) {
				sendOKResult();
			}
		}
	}
	
	@Override
    protected void onStart() {
		super.onStart();
    	AbstractActivity.reCheckConfigForLang(this);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
			// An empty permissions array means the request was interrupted, so it is treated as a
			// cancel. Otherwise the granted entries are removed from deniedGroups.
			if (permissions == null || permissions.length >= 1) {
				ArrayList<PermissionsChecker.PermissionsGroup> deniedList = PermissionsChecker.removeGrantedGroups(deniedGroups, permissions, grantResults);
				if (deniedList.size() > 0) {
					// Joins the localized group names for the message: two denied groups named A
					// and B yield "A, B".
					StringBuilder sb = new StringBuilder();
					for(PermissionsChecker.PermissionsGroup pg : deniedList) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(getString(pg.getResID()));
					}
					
					// Any group left denied is fatal; the critical dialog ends the activity with
					// RESULT_CANCELED on click or cancel.
					new BackupDialog
							.Builder(C.DIALOG_PERMISSION_NOT_GRANTED)
							.setDialogType(BackupDialog.DialogType.CRITICAL)
							.setBodyTextViewData(String.format(getString(R.string.DIALOG_MESSAGE_PERMISSION_BLOCKED), sb.toString()))
							.setClickListener(new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
									sendCancelResult();
								}
							})
							.setCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									dialog.dismiss();
									sendCancelResult();
								}
							})
							.build(this)
							.show();
					return;
				} else { // OK 
					if(!tryToDisableBatteryOptimizationIfNeeded()) {
						sendOKResult();
					}
				}
			} else { // CANCEL
				sendCancelResult();
			}
			break; // case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	private void sendCancelResult() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	private void sendOKResult() {
		setResult(Activity.RESULT_OK); //as permissions exist
		finish();
	}

	/**
	 * Returns true when it launched the exemption screen. In that case the caller must not finish
	 * yet, because the result is sent later from onActivityResult.
	 */
	public boolean tryToDisableBatteryOptimizationIfNeeded() {
		
		if (isOptimizationOffOrIgnored()) {
			return false;
		} else {
			Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			return true;
		}
	}

	private boolean isOptimizationOffOrIgnored() {
		return isOptimizationOffOrIgnored(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_CODE_ASK_FOR_FILE_FULL_ACCESS:

				// The returned resultCode is not consulted; the storage-manager state itself is
				// read again.
				if (Build.VERSION.SDK_INT >= 30) {

					if (!Environment.isExternalStorageManager()) {
						showFullFileAccessNotPermitted();
					}
					else {
						checkForPermissions();
					}

				} else {
					sendOKResult();
				}

				break;

			// The timestamp is stored whatever the user chose, so the prompt stays suppressed for
			// seven days, and the activity finishes with RESULT_OK either way.
			case REQUEST_CODE_IGNORE_BATTERY_OPTIMIZATION_SETTINGS:
				//remember when the request was last shown
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
					.putLong(REQUEST_CODE_IGNORE_BATTERY_LAST_TIME_REQUESTED, System.currentTimeMillis())
					.apply();
				sendOKResult();
				break;
		}
	}


	/**
	 * Returns an Intent for this activity when a permission group is still denied or a battery
	 * prompt is due, else null. It passes false to PermissionsChecker, while the activity itself
	 * passes true.
	 */
	public static Intent getActivityIntentIfNeeded(Context context)
	{
		GProp.initApplicationBasic(context);
		//check permissions and battery
		ArrayList<PermissionsChecker.PermissionsGroup> deniedGroups = PermissionsChecker.listDeniedPermissions(context, false);
		String[] permissionsArray = PermissionsChecker.toPermissionsArray(deniedGroups, false);
		// && binds tighter than ||, so this reads as "a non-empty permission array, or a battery
		// prompt is due".
		if (permissionsArray != null && permissionsArray.length >= 1 || !isOptimizationOffOrIgnored(context)) {
			return new Intent(context, PermissionsRequestActivity.class);
		}
		else
		{
			return null;
		}
	}

	private static boolean isOptimizationOffOrIgnored(Context context) {
		// Below API 24 (VERSION_CODES.N) optimization counts as off, so no prompt is ever made.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return true;
		}
		boolean isOptimizationOff = true;

		try {
			// A null PowerManager throws NullPointerException at isIgnoringBatteryOptimizations,
			// which is caught and leaves the result true.
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			long PREF_REQUEST_CODE_IGNORE_BATTERY_LAST_TIME_REQUESTED = PreferenceManager.getDefaultSharedPreferences(context)
					.getLong(REQUEST_CODE_IGNORE_BATTERY_LAST_TIME_REQUESTED, 0);
			// With no stored time the default 0 makes the gap equal the current epoch time, so the
			// first check can prompt. A prompt 3 days ago gives a gap under 7 days and returns
			// true even if optimization is still active.
			long duration = System.currentTimeMillis() - PREF_REQUEST_CODE_IGNORE_BATTERY_LAST_TIME_REQUESTED;
			if (duration >= REQUEST_CODE_IGNORE_BATTERY_REPEAT_INTERVAL  && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
				isOptimizationOff = false;
			}
		} catch (NullPointerException e) {
			//ignore - no PowerManager available
		}
		return isOptimizationOff;
	}

	/**
	 * Opens the per-app all-files-access setting; its return is handled under
	 * REQUEST_CODE_ASK_FOR_FILE_FULL_ACCESS.
	 */
	private void openManageAllFilesPermission() {
		Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivityForResult(intent, REQUEST_CODE_ASK_FOR_FILE_FULL_ACCESS);
	}

}
