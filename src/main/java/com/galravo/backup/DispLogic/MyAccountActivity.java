/*
 * Shows the account name, a server storage percentage and the last backup time, and offers a
 * logout that clears the stored credentials. onCreate builds the layout and wires the logout
 * button to a confirmation dialog. onStart refills the fields through setContentView(), which
 * fills them only once provisioning has finished and authenticatorBinder is set. Back returns to
 * ExtendedSettingsActivity.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;
import com.galravo.backup.utils.Utils;
import com.galravo.backup.utils.Utils2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

public class MyAccountActivity extends AbstractActivity {
	
	public final int DIALOG_DO_LOGOUT = 1000;
	
	private ProgressBar pBar = null;
	
	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		
		try {
			// When the low-memory close flag is set, onCreate returns without setting a layout.
			if (GProp.low_memory_application_close_indicated())
				return;
			else {
				setContentView(R.layout.my_account);
				
				header_subtitle_TextView.setText(R.string.Settings_MyAccount);
				
				((Button)(findViewById(R.id.MyAccount_btn_logout))).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						showDialogNoThrow(DIALOG_DO_LOGOUT);
					}
				});
				
			}
		}catch(Exception e) {
			BackupLog.log(Level.SEVERE, "Exception upon creation", e);
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		setContentView();
		
	}
	
	@Override
	public void onBackPressed() {
		Intent settingsInt = new Intent(this, ExtendedSettingsActivity.class);
		startActivity( settingsInt );
		this.finish();
	}
	
	/**
	 * Prints two decimals only when there is a fractional part: 37.5 gives "37.50 %" and 40.0
	 * gives "40 %". String.format uses the default locale, so the decimal sign may be a comma.
	 */
	private String formatPercent(double percent) {
		int per = (int)percent;
		//allow to use , and . as delimiter depending of regional settings. 
		return (percent - (double)per) > 0 ? String.format("%.2f %%", percent) : (per +" %");
	}

	@Override
	public void setContentView() {
		super.setContentView();
		
		// Until provisioning has finished and the binder is bound, the layout keeps its default
		// texts.
		if( ( GProp.pProvisioning != null ) && GProp.pProvisioning.isProvisioningFinished() && authenticatorBinder != null) {
			((TextView)(findViewById(R.id.MyAccount_txtViewMyAccountName))).setText( Utils.remove972PhoneNumber(Utils.isNullOrEmpty( GProp.user_msisdn ) ? GProp.appProperties.getUsername() : GProp.user_msisdn ));
			long remaining = GProp.appProperties.getServerFreeSpace(); 
			// The shown value is 100 minus the free share of getMediaMaxCapacity(): with 250 free
			// of 1000 it is 100 - 25 = 75. A zero capacity is shown as 100.
			double freePerncet = authenticatorBinder.getCurrentCoS().getMediaMaxCapacity() == 0 ? 100 : 100 - ((remaining * 100.0)/authenticatorBinder.getCurrentCoS().getMediaMaxCapacity());
            pBar = (ProgressBar) findViewById(R.id.MyAccount_progressBar_Storage);
            pBar.setMax(100);
            // The bar takes the truncated integer, so 75.9 shows as 75, while the text keeps the
            // decimals.
            pBar.setProgress((int)freePerncet);
            ((TextView)(findViewById(R.id.MyAccount_txtView_StoragePercent))).setText(formatPercent(freePerncet));
			((TextView)(findViewById(R.id.MyAccount_txtViewStorageInfo))).setText(remaining > 0 ? String.format((String)getText(R.string.MyAccount_StorageInfo), Utils2.formatSize( GProp.appProperties.getServerFreeSpace())) : getText(R.string.About_No_remaining_space));
			((TextView)(findViewById(R.id.MyAccount_txtViewBackupHistory))).setText(String.format((String)getText(R.string.MyAccount_BackupHistory), GProp.appProperties.lastBackup > 0 ? 
					new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(GProp.appProperties.lastBackup)) : (String)getText(R.string.About_No_last_backup_date) ));
        }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_DO_LOGOUT:
			dialog = new BackupDialog.Builder(id).setTitleTextViewData(R.string.Settings_MyAccount)
												.setBodyTextViewData(R.string.MyAccount_DialogLogoutMsg)
												.setPositiveButtonData(R.string.MyAccount_DialogLogoutBtnLogout)
												.setNegativeButtonData(R.string.MyAccount_DialogLogoutBtnCancel)
												.setClickListener(new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														switch (which) {
														case DialogInterface.BUTTON_POSITIVE:
															// The positive choice blanks both keys, the username
															// and the password, clears the saved-credentials
															// flag, persists everything with WriteProperties,
															// then calls killMe(). Any other button only
															// dismisses.
															GProp.appProperties.uKey = "";
															GProp.appProperties.smsKey = "";
															GProp.appProperties.isCredentialsSaved = false;
															GProp.appProperties.setUsername("");
															GProp.appProperties.setPassword("");
															GProp.WriteProperties();
															killMe();
															break;
														default:
															break;
														}
													}
												})
												.setCancelListener(new DialogInterface.OnCancelListener() {
													
													@Override
													public void onCancel(DialogInterface dialog) {
														dialog.dismiss();
													}
												})
							.build(this);
			break;
		default:
			// Other ids are left to the base activity's dialogs.
			dialog = super.onCreateDialog(id);
			break;
		}
		
        return dialog;
	}

}
