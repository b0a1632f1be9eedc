/*
 * Checks whether Google Play services can be used, reports the outcome to the caller as the
 * activity result, and then finishes. onCreate calls checkPlayServices. A null result ends at once
 * with RESULT_OK; any other result shows a critical dialog, which is the recovery dialog only when
 * the result carries a resolution. The recovery dialog launches that resolution, and
 * onActivityResult turns its outcome into RESULT_CANCELED or RESULT_OK. connectionResult is the
 * state shared between onCreate and the dialog builder. The unrecoverable path also ends with
 * RESULT_OK, so the caller sees a cancel only when recovery was refused or could not start.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.galravo.backup.R;

public class GooglePlayServicesStatusActivity extends AbstractActivity
{
	/**
	 * Dialog ids passed to showDialogNoThrow and dispatched in onCreateDialog.
	 */
	private static final int DIALOG_RECOVER_GOOGLE_PLAY_SERVICES = 101;
	private static final int DIALOG_UNRECOVERABLE_GOOGLE_PLAY_SERVICES = 102;
	/**
	 * Request code that routes the resolution's outcome back into onActivityResult.
	 */
	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

	/**
	 * Stays null when Play services is available, or when the check itself threw.
	 */
	private ConnectionResult connectionResult;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		// The header and footer come from the parent class and may be null, so each is checked
		// before being hidden.
		if (footer_layout != null) 		footer_layout.setVisibility(View.GONE);
		if (header_layout != null) 		header_layout.setVisibility(View.GONE);
		
		try 
		{
			connectionResult = checkPlayServices();
			if(connectionResult == null) 
			{
				sendOKResult();
			} 
			else 
			{
				// hasResolution is true only when checkPlayServices attached a pending intent,
				// that is, when the error is user-recoverable and the Play Store package is
				// installed.
				this.showDialogNoThrow((connectionResult.hasResolution())?DIALOG_RECOVER_GOOGLE_PLAY_SERVICES:DIALOG_UNRECOVERABLE_GOOGLE_PLAY_SERVICES);
			}
		} catch (Exception e) {
			// Any exception during the check falls back to the unrecoverable dialog, which never
			// reads connectionResult.
			this.showDialogNoThrow(DIALOG_UNRECOVERABLE_GOOGLE_PLAY_SERVICES);
		} 
	}
	
	private ConnectionResult checkPlayServices() 
	{
		// Anything other than SUCCESS is wrapped in a ConnectionResult; SUCCESS yields null.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) 
	    {
	    	boolean hasPlayMarket = false;
	    	try
	    	{
	    		// getPackageInfo throws when the package is absent; the catch below then leaves
	    		// hasPlayMarket false.
	    		hasPlayMarket = getPackageManager().getPackageInfo("com.android.vending", 0) != null;
	    	} catch(Exception e) { /*Do nothing*/ }
	    	
	    	// Both conditions must hold. For example, a user-recoverable code on a device without
	    	// the Play Store gets a result with no pending intent, so the unrecoverable dialog is
	    	// shown.
	    	return (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && hasPlayMarket)
	    			?	new ConnectionResult(resultCode,GooglePlayServicesUtil.getErrorPendingIntent(resultCode, this,0)):
	    				new ConnectionResult(resultCode,null);
	    }
	    return null;
	}
	
	/**
	 * Maps an error code to a localized message; codes not listed use the default message.
	 */
	private String getErrorString(int errorCode)
	{
		int errorRes;
		switch (errorCode)
		{
		case ConnectionResult.SERVICE_INVALID:		errorRes = R.string.gcm_play_services_recover_invalid_msg;		break;
		case ConnectionResult.SERVICE_DISABLED:		errorRes = R.string.gcm_play_services_recover_disabled_msg;		break;
		case 12 /* ConnectionResult.DATE_INVALID, gone from Play services */: errorRes = R.string.gcm_play_services_recover_invalid_date_msg;	break;
		case ConnectionResult.SERVICE_MISSING:		errorRes = R.string.gcm_play_services_recover_missing_msg;		break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
													errorRes = R.string.gcm_play_services_recover_update_msg;		break;
		default:									errorRes = R.string.gcm_play_services_recover_default_msg;		break;
		}
		return getString(errorRes);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_RECOVER_PLAY_SERVICES:
			// Any result other than RESULT_CANCELED counts as success, and Play services is not
			// checked again here.
			if(resultCode == RESULT_CANCELED) 
			{
				sendCancelResult();
			} 
			else 
			{
				sendOKResult();
			}
			break;
		// Other request codes go to the parent handler.
		default: super.onActivityResult(requestCode, resultCode, data); break;
		}
	}
	
	//** Dialog Stuff **//

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		switch (id)
		{
		case DIALOG_RECOVER_GOOGLE_PLAY_SERVICES:
			// Reads connectionResult, so this dialog is shown only after onCreate has stored a
			// non-null result that has a resolution.
			return new BackupDialog.Builder(id).
					setDialogType(BackupDialog.DialogType.CRITICAL).				setBodyTextViewData(getErrorString(connectionResult.getErrorCode())).
					setClickListener(new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try 
							{
								// The resolution UI reports back through onActivityResult; if
								// launching it throws, the caller gets a cancel.
								connectionResult.startResolutionForResult(GooglePlayServicesStatusActivity.this, REQUEST_CODE_RECOVER_PLAY_SERVICES);
							} 
							catch (Exception e) 
							{
								sendCancelResult();
							}
						}
					}).setCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog) {
							// Dismissing the dialog counts as refusing recovery.
							sendCancelResult();
						}
					}).build(this);

		case DIALOG_UNRECOVERABLE_GOOGLE_PLAY_SERVICES:
			return new BackupDialog.Builder(id).
					setDialogType(BackupDialog.DialogType.CRITICAL).				setBodyTextViewData(R.string.gcm_play_services_unrecoverable_msg).
					setClickListener(new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The button and cancel both report OK, so the caller goes on
								// without Play services.
								sendOKResult();
							}
						}).setCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog) {
								sendOKResult();
							}
				}).build(this);

		default:	return super.onCreateDialog(id);
		}
	}

	private void sendCancelResult()
	{
		// The result is set before finish so it is delivered to the calling activity.
		setResult(RESULT_CANCELED);
		finish();
	}

	private void sendOKResult()
	{
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected boolean isToBindService() 
	{
		return  false;
	}

	@Override
	protected boolean isBackupActivityIEntryPoint() 
	{
		return false;
	}

}
