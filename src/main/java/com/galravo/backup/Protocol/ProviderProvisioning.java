/*
 * Provider-specific provisioning that decides what follows a provisioning response, based on the
 * bitmask in provCon.responseState. initializeProvSettings derives the force flags and clones the
 * default sync profile. provResponseLogic then checks the state bits in a fixed priority order; it
 * either hands off to one dialog or action and returns, or calls finalizeProvSuccess when nothing
 * blocks. onClick handles the user's answer to confirm dialogs, choosing between reconnecting,
 * opening a URL, restarting sign-in or calling killMe, again by which bits are set.
 */
package com.galravo.backup.Protocol;

import android.content.DialogInterface;
import android.content.Intent;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.BackupDialog;
import com.galravo.backup.DispLogic.C;
import com.galravo.backup.DispLogic.DispManager;
import com.galravo.backup.DispLogic.SignInActivity;
import com.galravo.backup.R;
import com.galravo.backup.ReceiversServices.ConnectionService;
import com.galravo.backup.utils.Utils;

import java.util.logging.Level;

public class ProviderProvisioning extends BaseProviderProvisioning {
	public ProviderProvisioning(ConnectionService service) {
		super(service);
	}

	@Override
	protected void initializeProvSettings(){
		// Forces a data clear when a previous version id was recorded and differs from the running
		// one, for example last 5 and current 6. A recorded 0 never forces it, and a flag that is
		// already set stays set.
		GProp.FORCE_DATA_CLEAR = (GProp.appProperties.APPLICATION_LAST_VERSION_ID != 0 && GProp.appProperties.APPLICATION_LAST_VERSION_ID != GProp.APPLICATION_VERSION_ID)
                || GProp.FORCE_DATA_CLEAR;
		// The agreement is shown again whenever it was not accepted or data is being cleared.
		GProp.FORCE_AGREEMENT_SHOW = !GProp.appProperties.isAgreementAccepted || GProp.FORCE_DATA_CLEAR || GProp.FORCE_AGREEMENT_SHOW;

		GProp.currentSyncProfile = GProp.defSyncProfile.clone();
	}

	@Override
	protected void provResponseLogic() throws Exception{
		//Provisioning specific responses processing here:

		if ((provCon.responseState & ResponceState.UNSUPPORTED_VERSION.bitWise)
                == ResponceState.UNSUPPORTED_VERSION.bitWise){
			// An unsupported version with no URL cannot be acted on, so its bit is swapped for
			// FINAL_ERROR and the critical-error check below handles it.
			if(ResponceState.UNSUPPORTED_VERSION.getURL() == null || ResponceState.UNSUPPORTED_VERSION.getURL().length() <= 0)
			{
                provCon.responseState &= ~ResponceState.UNSUPPORTED_VERSION.bitWise;
                provCon.responseState |= ResponceState.FINAL_ERROR.bitWise;
			}
		}
		//Without an update URL the update is skipped
		else if ((provCon.responseState & ResponceState.UPDATE_VERSION.bitWise)
                == ResponceState.UPDATE_VERSION.bitWise) {
			if(ResponceState.UPDATE_VERSION.getURL() == null || ResponceState.UPDATE_VERSION.getURL().length() <= 0)
                provCon.responseState &= ~ResponceState.UPDATE_VERSION.bitWise;
		}

		// The checks run in priority order; as soon as one returns true, every later check is
		// skipped.
		if (runResponseStateCheck(ResponceState.FINAL_ERROR.bitWise, ResponceState.FINAL_ERROR, BackupDialog.DialogType.CRITICAL)) {
			return;
		}

		if (runResponseStateCheck(ResponceState.TEMP_ERROR.bitWise, ResponceState.TEMP_ERROR, BackupDialog.DialogType.CONFIRM_CRITICAL))
			return;

        if (runResponseStateCheck(ResponceState.BLOCKED.bitWise, ResponceState.BLOCKED, BackupDialog.DialogType.CRITICAL))
            return;

        // Being abroad is only reported while isAbroadShown is still false.
        if (!ConnectionService.isAbroadShown) {
            if (runResponseStateCheck(ResponceState.IS_ABROAD.bitWise, ResponceState.IS_ABROAD, BackupDialog.DialogType.CRITICAL))
                return;
        }

        if (runResponseStateCheck(ResponceState.UNSUPPORTED_VERSION.bitWise, ResponceState.UNSUPPORTED_VERSION, BackupDialog.DialogType.CONFIRM))
            return;

        if ((provCon.responseState & ResponceState.UPDATE_VERSION.bitWise) == ResponceState.UPDATE_VERSION.bitWise) {

			//In an Auto mode postpone version upgrade:
			if(GProp.IS_AUTO_START){
                processProvResponse(ResponceState.UPDATE_VERSION.bitWise);
				return;
			}

            if (runResponseStateCheck(ResponceState.UPDATE_VERSION.bitWise, ResponceState.UPDATE_VERSION, BackupDialog.DialogType.CONFIRM))
				return;
		}

		if (runResponseStateCheck(ResponceState.UNSUPPORTED_VERSION.bitWise, ResponceState.UNSUPPORTED_VERSION, BackupDialog.DialogType.CONFIRM_CRITICAL))
			return;

		//show Agreement for CP
		if(GProp.platformConfig.isCarPhone()){
			// On a car phone, an unregistered number ends in a critical error dialog. On first
			// run, SHOW_AGREEMENT is forced on with the offline agreement text so the agreement
			// check below picks it up.
			if((provCon.responseState & ResponceState.UNREGISTRED.bitWise) != 0){
                conService.mAuthenticatorBind.doCriticalErrorDialog(R.string.CarPhone_Mobile_unregistered, this, this);
				return;
            }

			if(GProp.appProperties.isFirstRun) {
                provCon.responseState |= ResponceState.SHOW_AGREEMENT.bitWise;
                ResponceState.SHOW_AGREEMENT.setMessage(
                    conService.getResources().getText(R.string.CarPhone_OfflineAgreement).toString());
            }
            
		} else if ( GProp.ProviderSetting.useRegulationFlowForRegistration()
        		&& Utils.isBitWiseEquals(provCon.responseState, ResponceState.UNREGISTRED.bitWise)
        		&& Utils.isBitWiseEquals(provCon.responseState, ResponceState.SHOW_AGREEMENT.bitWise)
        		)
        {
            // The regulation flow needs both UNREGISTRED and SHOW_AGREEMENT. Without a regulation
            // object, both bits are swapped for FINAL_ERROR before recursing; clearing them keeps
            // the recursive call out of this branch.
            if (provCon.regulationObj == null) {

                provCon.responseState &= ~ResponceState.UNREGISTRED.bitWise;
                provCon.responseState &= ~ResponceState.SHOW_AGREEMENT.bitWise;
                provCon.responseState |= ResponceState.FINAL_ERROR.bitWise;

                BackupLog.log(Level.SEVERE, "Regulation failed because of no regulation object.");
                provResponseLogic();
                return;
            }

            //Here showing Regulation page
	    				conService.mAuthenticatorBind.doRegulationDialog(provCon.regulationObj, this, this);
	    				return;
        }

        if (runResponseStateCheck(ResponceState.SHOW_AGREEMENT.bitWise, ResponceState.SHOW_AGREEMENT, BackupDialog.DialogType.AGREEMENT)) return;

		if (runResponseStateCheck(ResponceState.INTRUDER_LOCKOUT.bitWise, ResponceState.INTRUDER_LOCKOUT, BackupDialog.DialogType.CRITICAL)) return;


        if ((provCon.responseState & ResponceState.INVALID_PID.bitWise)
                == ResponceState.INVALID_PID.bitWise) {

            //This is "Continue on invalid PID" logic
            reinitializeSignInActivity();
            return;
        }

		// Unregistered takes precedence over invalid login when both bits are set; getMessage
		// receives the local string as its argument.
		if ( ( provCon.responseState & (ResponceState.UNREGISTRED.bitWise | ResponceState.INVALID_LOGIN.bitWise) ) != 0) {
			String msg;
            if ( (provCon.responseState & ResponceState.UNREGISTRED.bitWise) == ResponceState.UNREGISTRED.bitWise) {
				msg = ResponceState.UNREGISTRED.getMessage(conService.getString(R.string.Mobile_registered));
			} else {
				msg = ResponceState.INVALID_LOGIN.getMessage(conService.getString(R.string.Invalid_login_details));
			}
			
			// After more than MAXIMAL_CONNECTION_TRAYS attempts, only a critical error is offered.
			// Before that, a confirm dialog lets onClick's positive button open the registration
			// URL or restart sign-in.
			if (connectionTrays > MAXIMAL_CONNECTION_TRAYS)
                conService.mAuthenticatorBind.doCriticalErrorDialog(msg, this, this);
            else
                conService.mAuthenticatorBind.doCriticalConfirmDialog(msg, this, this);
			return;
		}

        // Reached only when no state above claimed the response.
        finalizeProvSuccess();
	}

    /**
     * Starts SignInActivity in a fresh task, clearing the existing one, with the splash screen
     * turned off through the extra.
     */
    private void reinitializeSignInActivity(){
        Intent intent = new Intent(conService, SignInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("EXTRA_SHOW_SPLASH", false);
        conService.startActivity(intent);
    }

	@Override
	public boolean setBillingStatus(int billingStatus) {
		return super.setBillingStatus(billingStatus);
	}
 
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);

		BackupDialog.DialogType dt = null;
		if (dialog instanceof BackupDialog) {
			dt = ((BackupDialog)dialog).getDialogType();
		}
		// A dialog counts as a confirm dialog either by identity with the shared C dialogs or by
		// its BackupDialog type; any other dialog gets only the base handling.
		if (dialog == C.confirmDialog || dialog == C.criticalConfirmDialog
                || dt == BackupDialog.DialogType.CONFIRM || dt == BackupDialog.DialogType.CONFIRM_CRITICAL) {
            // The abroad answer is handled first: both confirm dialogs are removed, the info URL
            // is opened if there is one, and the service ends through killMe.
            if (!ConnectionService.isAbroadShown
                    && (provCon.responseState & ResponceState.IS_ABROAD.bitWise) != 0) {
				DispManager.mainActivity.removeDialog(C.DIALOG_CONFIRM);
				DispManager.mainActivity.removeDialog(C.DIALOG_CRITICAL_CONFIRM);
                if (ResponceState.IS_ABROAD.getURL() != null) {
                    openUrl(conService, ResponceState.IS_ABROAD.getURL());
				}
                conService.mAuthenticatorBind.killMe();
			} else
                //Temp error may lead to reconnect to server again
                if ( (provCon.responseState & ResponceState.TEMP_ERROR.bitWise) != 0) {
                    // The positive button retries the whole connection; any other button ends
                    // through killMe.
                    if(which == DialogInterface.BUTTON_POSITIVE) {
					    doConnection();
			        } else{
				        conService.mAuthenticatorBind.killMe();
                    }
			} else if ((provCon.responseState & ResponceState.UNSUPPORTED_VERSION.bitWise)
				!= 0)
			{
				if (which == DialogInterface.BUTTON_POSITIVE) {
	                // With no URL, the positive button escalates to FINAL_ERROR and reprocesses
	                // the state. With a URL, the download page opens and killMe follows.
	                if(ResponceState.UNSUPPORTED_VERSION.getURL() == null) {
						dialog.dismiss();
	                    provCon.responseState |= ResponceState.FINAL_ERROR.bitWise;
	                    processProvResponse(ResponceState.UNSUPPORTED_VERSION.bitWise);
	                }else {
	                    openUrl(conService, ResponceState.UNSUPPORTED_VERSION.getURL());
	                    conService.mAuthenticatorBind.killMe();
	                }
				} else
	                conService.mAuthenticatorBind.killMe();
			} else if ((provCon.responseState & ResponceState.UPDATE_VERSION.bitWise) != 0)
			{
				try
				{
					// The dismiss can throw when that dialog is not showing; the exception is
					// ignored so the answer is still handled.
					DispManager.mainActivity.dismissDialog(C.DIALOG_CONFIRM);
				}
				catch (Exception ex)
				{
				}

	            // Declining, or a missing URL, lets provisioning go on with the update bit
	            // processed instead of blocking.
	            if (ResponceState.UPDATE_VERSION.getURL() != null
	                    && which == DialogInterface.BUTTON_POSITIVE) {
	                openUrl(conService, ResponceState.UPDATE_VERSION.getURL());
	                conService.mAuthenticatorBind.killMe();
				} else {
	                processProvResponse(ResponceState.UPDATE_VERSION.bitWise);
	                dialog.dismiss();
				}
			} else if ( ( provCon.responseState & (ResponceState.UNREGISTRED.bitWise | ResponceState.INVALID_LOGIN.bitWise) ) != 0) {  // This is an error case !
	            if (which == DialogInterface.BUTTON_POSITIVE)
	            {
	                // The shared critical confirm dialog is dismissed if it exists, otherwise the
	                // one that was clicked. A registration URL is opened if given; otherwise
	                // sign-in restarts.
	                if (C.criticalConfirmDialog != null)
	                    C.criticalConfirmDialog.dismiss();
					else
					    dialog.dismiss();
	                if (ResponceState.UNREGISTRED.getURL() != null)
	                    openUrl(conService, ResponceState.UNREGISTRED.getURL());
					else
	                	reinitializeSignInActivity();
	            }
	            else
	                conService.mAuthenticatorBind.killMe();
			} else {
	            // Any other confirm answer ends through killMe.
	            conService.mAuthenticatorBind.killMe();
			}
		}
	}
}
