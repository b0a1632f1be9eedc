/*
 * Runs the provisioning step that comes before backups can start. It starts a
 * ProvisioningTransaction and takes its callbacks, then turns the bits of the transaction's
 * responseState into dialogs shown through conService.mAuthenticatorBind. Subclasses supply
 * initializeProvSettings and provResponseLogic. processProvResponse clears the bits already
 * handled and then calls provResponseLogic, which can use runResponseStateCheck to raise one
 * dialog per pending bit. The same object listens for clicks and cancels on those dialogs, so each
 * answer comes back through onClick, which reconnects, resumes response handling or ends the app.
 * Success ends in finalizeProvSuccess, which updates and persists the global GProp state.
 */
package com.galravo.backup.Protocol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.CoS;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.LastSyncData;
import com.galravo.backup.AppData.Monitor;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.AppLogic.Language;
import com.galravo.backup.DispLogic.BackupDialog;
import com.galravo.backup.DispLogic.C;
import com.galravo.backup.R;
import com.galravo.backup.ReceiversServices.ConnectionService;
import com.galravo.backup.ReceiversServices.DataSmsReceiver;
import com.galravo.backup.network.HttpUrlConnectionWrapper;
import com.galravo.backup.network.NetSettings;

import java.util.Locale;
import java.util.logging.Level;

public abstract class BaseProviderProvisioning implements AbstractTransaction.IConnection,DialogInterface.OnCancelListener,DialogInterface.OnClickListener {

    public static int MAXIMAL_CONNECTION_TRAYS = 5;
    protected boolean isProvisioningFinished = false, isProvisioningStarted = false;
    /**
     * connectionTrays is raised once per submitted sign-in. shownDialogs collects the bits of
     * one-time responses that have already raised a dialog, so runResponseStateCheck will not
     * raise them again.
     */
    protected int connectionTrays = 0,shownDialogs=0;
    protected ProvisioningTransaction provCon;
    public ConnectionService conService;
    private CoS cos = null;
    private  String mAdvertisement = null;
    private LastSyncData lastSyncData = null;
    /**
     * Static, so the value is shared by every instance; finalizeProvSuccess clears it after the
     * first successful provisioning.
     */
    public static boolean onStartAuthentication = true;
    /**
     * Only these four responses are remembered in shownDialogs; every other state can raise its
     * dialog again each time it is checked.
     */
    private final int oneTimeResponces = ResponceState.IS_ABROAD.bitWise
            |ResponceState.TEMP_ERROR.bitWise|ResponceState.UPDATE_VERSION.bitWise
            |ResponceState.UNSUPPORTED_VERSION.bitWise;
    
    /**
     * initializeProvSettings runs inside this constructor, so a subclass override runs before the
     * subclass's own field initializers.
     */
    protected BaseProviderProvisioning(ConnectionService conService){
        this.conService=conService;
        provCon = new ProvisioningTransaction(this);
        initializeProvSettings();
        // Either condition sets both flags together and resets lastBackup to -1, so all later code
        // sees a consistent fresh-start state.
        if (GProp.appProperties.isFirstTry || GProp.FORCE_DATA_CLEAR) {
    		GProp.FORCE_DATA_CLEAR = true;
    		GProp.appProperties.isFirstTry = true;
    		GProp.appProperties.lastBackup = -1;
    	}  
    }

    protected abstract void initializeProvSettings();

    abstract protected void provResponseLogic() throws Exception;

    /**
     * Rebuilds currentSyncProfile from a clone of the default profile. Saved selection masks are
     * applied only when properties are loaded and both masks are positive. Otherwise the default
     * profile's masks are written back into appProperties. For example, backup mask 5 with restore
     * mask 0 takes the else branch, and both saved masks are overwritten by the defaults.
     */
    private void setCurrentSyncProfileAndSelectionMasks() {
        GProp.currentSyncProfile = GProp.defSyncProfile.clone();
        if (GProp.IS_APP_PROPERTIES_LOADED && GProp.appProperties.selectedItemsBitMask_Backup > 0 &&
                GProp.appProperties.selectedItemsBitMask_Restore > 0) {
            GProp.currentSyncProfile.setSelectionFlags(DBconstans.BackupActionType.Backup, GProp.appProperties.selectedItemsBitMask_Backup);
            // With isToDuplicateStatesFromBackup set, restore gets the backup mask, so the two
            // selections match.
            GProp.currentSyncProfile.setSelectionFlags(DBconstans.BackupActionType.Restore, GProp.isToDuplicateStatesFromBackup ?
                    GProp.appProperties.selectedItemsBitMask_Backup : GProp.appProperties.selectedItemsBitMask_Restore);
        }
        else {
            GProp.appProperties.selectedItemsBitMask_Backup = GProp.currentSyncProfile.getRawSelectedItems(DBconstans.BackupActionType.Backup);
            GProp.appProperties.selectedItemsBitMask_Restore = GProp.currentSyncProfile.getRawSelectedItems(DBconstans.BackupActionType.Restore);
        }
    }
    
    @Override
    public void onConnectionStart(AbstractTransaction abstractTransaction) {}

    @Override
    public void onConnectionEnd(AbstractTransaction abstractTransaction) {	                 
        setCurrentSyncProfileAndSelectionMasks();
        // A server custom message is shown first, and response handling resumes only when that
        // info dialog is clicked (the infoDialog branch of onClick calls processProvResponse(0)).
        if (provCon.mCustomMessage == null || provCon.mCustomMessage.equals("")) {
            processProvResponse(0);
        }else{
            conService.mAuthenticatorBind.doInfoDialog(provCon.mCustomMessage,this);
        }
    }
    
    @Override
    public void onConnectionError(AbstractTransaction abstractTransaction, Exception connectionException) {
        BackupLog.log(Level.WARNING,"Critical connection error");
        // The dialog cannot be cancelled, and its only action ends the app, so a connection error
        // never falls back to a retry.
        conService.mAuthenticatorBind.showDialog(new BackupDialog.Builder(C.DIALOG_CRITICAL).setDialogType(BackupDialog.DialogType.CRITICAL).
                setBodyTextViewData(R.string.CONNECTION_FATAL_ERROR).setClickListener(new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialogInterface, int i) {
                conService.mAuthenticatorBind.killMe();
            }
        }).setCancelable(false));
    }

    @Override
    public void onConnectionAborted(AbstractTransaction abstractTransaction)    {}

    public void doConnection() {
		// The flag is set before connecting; onClick calls this again to reconnect after sign-in
		// or OTP input.
		isProvisioningStarted = true;
		provCon.doConnection();
	}    

    protected void processProvResponse(int bitWiseResponse) {
    	// IS_FIRST_TRY drops the stored sync data once and then clears its own bit, so later calls
    	// in the same exchange do not repeat the drop.
    	if( (provCon.responseState & ResponceState.IS_FIRST_TRY.bitWise) == ResponceState.IS_FIRST_TRY.bitWise ) {
    		GProp.dropSyncData(true);
    		provCon.responseState &= (~ResponceState.IS_FIRST_TRY.bitWise);
    	}
        // Negative input is clamped before it is inverted: -1 would give ~(-1) = 0, and the AND
        // would wipe every pending bit.
        if(bitWiseResponse<0) bitWiseResponse=0;
        // Clears the bits the caller reports as handled, for example SHOW_AGREEMENT after the
        // car-phone agreement is accepted.
        provCon.responseState &= (~bitWiseResponse);
        try {
            provResponseLogic();
        } catch (Exception e) {
        	BackupLog.log(Level.SEVERE,"Unspecified critical error occurred:\n" + e);
            // The critical dialog uses this object as its listener, and the criticalErrorDialog
            // branch of onClick ends the app.
            conService.mAuthenticatorBind.doCriticalErrorDialog(conService.getResources().getText(R.string.Procedure_failure),this,this);
        }
    }

    protected void finalizeProvSuccess(){
        onStartAuthentication = false;
        isProvisioningFinished=true;
        isProvisioningStarted = false;
        // State is set before WriteProperties so that the persisted properties already hold the
        // cleared first-try flag and the new lastBackup; authenticationFinished is only told
        // afterwards.
        GProp.monitor = new Monitor(conService);
        GProp.appProperties.isFirstTry=false;
        // The one-time password is kept only until provisioning succeeds.
        GProp.otpPassword = null;
        // the agreement counts as accepted unless the app was auto-started
        if (!GProp.IS_AUTO_START) GProp.appProperties.isAgreementAccepted = true;
        // take the last backup time from the last sync data
        if (getLastSyncData() != null && getLastSyncData().getDate() != -1) {
        	GProp.appProperties.lastBackup = getLastSyncData().getDate(); 
        }
        GProp.WriteProperties();
        conService.mAuthenticatorBind.authenticationFinished(true);
        DataSmsReceiver.resumeByService();
        new RegisterPushToken().register();
    } 

    public boolean setBillingStatus(int a_nBillingVal){
        // Maps the billing id to a PimType on the current profile; the method always returns true.
        GProp.currentSyncProfile.setPimType(DBconstans.PimType.getById(a_nBillingVal));
        return true;
	}

    public boolean isOnStartAuthentication() {
    	return onStartAuthentication; 
    }
    public boolean isProvisioningFinished(){
        return isProvisioningFinished;
    }

    public boolean isProvisioningStarted(){
        return isProvisioningStarted;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	
    	// The OTP dialog is handled on its own and returns early, so it skips the splash screen
    	// shown below for every other dialog.
    	if (dialog != null && dialog == C.otpDialog) {
    		if (DialogInterface.BUTTON_POSITIVE == which) {
    			if ((C.splashDialog != null) && C.splashDialog.isShowing())
    				try {((ProgressBar)C.splashDialog.findViewById(R.id.splashProgressBar)).setIndeterminate(true);} catch (Exception e) {}
    			GProp.otpMobile = ((EditText)C.otpDialog.findViewById(R.id.et_phone)).getText().toString().trim();
    			GProp.otpPassword = ((EditText)C.otpDialog.findViewById(R.id.et_password)).getText().toString().trim();
    			GProp.appProperties.isOTPToStayConnected = ((CheckBox)C.otpDialog.findViewById(R.id.chb_stay_connected)).isChecked();
    			// The phone number is kept as the username only when the user did not choose to
    			// stay connected; in every other case the username is set to an empty string.
    			GProp.appProperties.setUsername( ((!GProp.appProperties.isOTPToStayConnected) && (GProp.otpMobile != null)) ? GProp.otpMobile : "");
    			conService.mAuthenticatorBind.removeDialog(C.DIALOG_OTP);
    			// provCon can be null after finalize, so it is rebuilt before reconnecting.
    			if(provCon==null) provCon = new ProvisioningTransaction(this);
    			doConnection();
    		} 
    		else {
    			conService.mAuthenticatorBind.killMe();
    		}
    		return;
    	}
    	
    	// The splash screen with an indeterminate progress bar is shown before dispatch, for every
    	// non-OTP dialog, including the paths that end the app.
    	conService.mAuthenticatorBind.showDialog(C.DIALOG_SPLASH2);
    	if ((C.splashDialog != null) && C.splashDialog.isShowing()) {
    		final ProgressBar pDialog = (ProgressBar)(C.splashDialog.findViewById(R.id.splashProgressBar));
    		if (pDialog != null) pDialog.setIndeterminate(true);
    	}

    	// The branches below compare dialog identity with the static references in C; only the
    	// critical-error branch returns early.
    	if (dialog == C.criticalErrorDialog) {
    		conService.mAuthenticatorBind.killMe();
    		return;
    	}
    	
    	if(dialog == C.agreementDialog) {
    	  // Declining sets FORCE_AGREEMENT_SHOW, so the agreement is forced again on the next run,
    	  // and then ends the app.
    	  if(which==DialogInterface.BUTTON_NEGATIVE) {
            isProvisioningFinished = false;
            GProp.FORCE_AGREEMENT_SHOW = true;
            conService.mAuthenticatorBind.killMe();
          }
          else if(which==DialogInterface.BUTTON_POSITIVE) {
            provCon.isToSubscribe = true;
            // On a car phone, acceptance needs no new request: the SHOW_AGREEMENT bit is cleared
            // and response handling resumes. Other platforms reconnect, with isToSubscribe set.
            if(GProp.platformConfig.isCarPhone()){
              GProp.appProperties.isFirstRun=false;
              processProvResponse(ResponceState.SHOW_AGREEMENT.bitWise);
            }
            else{
              GProp.FORCE_AGREEMENT_SHOW = false;
              provCon.doConnection();
            }
          }
        }  
    	
    	if(dialog == C.regulationDialog) {
    		if(which==DialogInterface.BUTTON_NEGATIVE){
    			isProvisioningFinished = false;
    			GProp.FORCE_AGREEMENT_SHOW = true;
    			conService.mAuthenticatorBind.killMe();
    		}
    		else if(which==DialogInterface.BUTTON_POSITIVE){
    			provCon.isToSubscribe = true;
    			GProp.FORCE_AGREEMENT_SHOW = false;
    			// The email typed into the regulation dialog is passed to the transaction before
    			// it reconnects.
    			provCon.setRegulationEmail(((EditText)C.regulationDialog.findViewById(R.id.et_terms_email)).getText().toString());
    			provCon.doConnection();
    		}
    	}    

    	if(dialog == C.signInDialog||which==53) {
    	  if(DialogInterface.BUTTON_POSITIVE==which){	
    		String login = ((EditText)C.signInDialog.findViewById(R.id.et_user_name)).getText().toString();
    	    String password = ((EditText)C.signInDialog.findViewById(R.id.et_password)).getText().toString();


    	    // A blank or whitespace-only field closes the sign-in dialog, shows an error, and
    	    // reopens sign-in when that error is acknowledged; no connection is made.
    	    if(login.trim().length()<1||password.trim().length()<1){
    	    	conService.mAuthenticatorBind.dismissDialog(C.DIALOG_SIGN_IN);
    	    	conService.mAuthenticatorBind.doInfoDialog(R.string.Invalid_login_details,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						conService.mAuthenticatorBind.showDialog(C.DIALOG_SIGN_IN);
					}
				});
    	    	return;
    	    }
    	    
    		// The credentials go both to the app properties and to the static
    		// HttpUrlConnectionWrapper fields, so the next request carries them.
    		GProp.appProperties.setUsername(login);
    		GProp.appProperties.setPassword(password);
    		HttpUrlConnectionWrapper.mLogin = login;
    		HttpUrlConnectionWrapper.mPassword = password;
    		GProp.appProperties.isCredentialsSaved = ((CheckBox)C.signInDialog.findViewById(R.id.chb_save_credantials)).isChecked();
    		connectionTrays++;
    		conService.mAuthenticatorBind.removeDialog(C.DIALOG_SIGN_IN);
    		if(provCon==null) provCon = new ProvisioningTransaction(this);
    		doConnection();
    	  }
    	  else {
    		conService.mAuthenticatorBind.killMe();
    	  }
    	}
    	
    	if(dialog == C.infoDialog) {
    		// This resumes the response handling that onConnectionEnd deferred behind the custom
    		// message.
    		dialog.dismiss();
    		processProvResponse(0);
    	}
    	
    }



    @Override
    public void onCancel(DialogInterface dialog) {
    	 
    	// Cancelling shows the same splash as a click, then for the dialogs listed below acts as a
    	// press of the negative button.
    	conService.mAuthenticatorBind.showDialog(C.DIALOG_SPLASH2); 
    	if((C.splashDialog != null) && C.splashDialog.isShowing())
    		((ProgressBar)C.splashDialog.findViewById(R.id.splashProgressBar)).setIndeterminate(true);
    	
    	if( (dialog == C.criticalErrorDialog) || (dialog == C.criticalConfirmDialog) ||
    	  (dialog == C.agreementDialog) ||
    	  (dialog == C.regulationDialog) ||
    	  (dialog == C.signInDialog)  ) {
            onClick(dialog,DialogInterface.BUTTON_NEGATIVE);
        }
    	
    	if(dialog == C.infoDialog) {
    		dialog.dismiss();
    		processProvResponse(0);
    	}
    }       

    @Override
    protected void finalize() throws Throwable {
        // Drops the transaction reference; onClick recreates provCon when it finds it null.
        provCon = null;
        super.finalize();
    }

    
    /**
     * Picks the text for a state. A server-supplied message on the enum always wins; otherwise
     * each listed state maps to a fixed string. SHOW_AGREEMENT and INTRUDER_LOCKOUT always use a
     * CRITICAL dialog, whatever dialogType is passed. A state not listed returns false and leaves
     * responseState unchanged.
     */
    protected boolean runResponseStateCheck(int responceState,ResponceState responceString,BackupDialog.DialogType dialogType){
    	if((responceString.getMessage()!=null)&&(responceString.getMessage().trim().length()>0))
    		return runResponseStateCheck(responceState,responceString.getMessage(),dialogType);
    	switch (responceString){
            case BLOCKED:
	        	return runResponseStateCheck(responceState,conService.getString(R.string.Service_Blocked),dialogType);
            case IS_ABROAD:
	        	return runResponseStateCheck(responceState,conService.getString(R.string.Please_Note),dialogType);
            case UNSUPPORTED_VERSION:
	        	return runResponseStateCheck(responceState,conService.getString(R.string.Critical_free_update_is_available),dialogType);
            case UPDATE_VERSION:
	        	return runResponseStateCheck(responceState,conService.getString(R.string.Free_update_is_available),dialogType);
            case FINAL_ERROR:
	        	return runResponseStateCheck(responceState,conService.getString(R.string.CONNECTION_FATAL_ERROR),dialogType);
            case TEMP_ERROR:
	        	return runResponseStateCheck(responceState,conService.getString(R.string.CONNECTION_TEMPORARY_ERROR),dialogType);
            case SHOW_AGREEMENT:
                return runResponseStateCheck(responceState,"No agreement text available",BackupDialog.DialogType.CRITICAL);
            case INTRUDER_LOCKOUT:
                return runResponseStateCheck(responceState,conService.getString(R.string.CONNECTION_INTRUDER_LOCKOUT),BackupDialog.DialogType.CRITICAL);
        }
        return false;
    }

    protected boolean runResponseStateCheck(int bitWise,CharSequence messageToUser,BackupDialog.DialogType dialogType) {
        // -1 for each of the three ids means no extra confirm message and no custom button texts
        // are passed on.
        return runResponseStateCheck(bitWise,messageToUser,dialogType,-1,-1,-1);
    }

    protected boolean runResponseStateCheck(int bitWise,CharSequence messageToUser,BackupDialog.DialogType dialogType,int confirmDialogMessage,int yesButtonText,int noButtonText) {
        // all requested bits are set and none of them has been shown yet
        if((provCon.responseState&bitWise&~shownDialogs)==bitWise){
          	// & binds tighter than |, so only the bits that are both requested and one-time are
          	// added to shownDialogs.
          	shownDialogs=(shownDialogs|oneTimeResponces & bitWise);
          	// If the service has already shown the abroad notice, the bit is cleared silently and
          	// no second dialog appears.
          	if((bitWise == ResponceState.IS_ABROAD.bitWise)&& ConnectionService.isAbroadShown){
          	  provCon.responseState &= (~bitWise);
          	  return false; // handle multiple IS_ABROAD responses
          	}
          	// Each of the three dialog cases returns true after showing its dialog. AGREEMENT acts
          	// only while the SHOW_AGREEMENT bit is set; any other outcome returns false and leaves
          	// the bit pending.
          	switch (dialogType) {
              case CRITICAL: conService.mAuthenticatorBind.doCriticalErrorDialog(messageToUser,this,this); return true;
              case CONFIRM: conService.mAuthenticatorBind.doConfirmDialog(messageToUser,this,this,confirmDialogMessage,yesButtonText,noButtonText); return true;
              case CONFIRM_CRITICAL: conService.mAuthenticatorBind.doCriticalConfirmDialog(messageToUser,this,this,confirmDialogMessage,yesButtonText,noButtonText); return true;
              case AGREEMENT:
            	if((provCon.responseState&ResponceState.SHOW_AGREEMENT.bitWise)==ResponceState.SHOW_AGREEMENT.bitWise){
            	  // A URL on the agreement state opens it in an external viewer and ends the app
            	  // instead of showing the text in an in-app dialog.
            	  if(ResponceState.SHOW_AGREEMENT.getURL()!=null){
            		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ResponceState.SHOW_AGREEMENT.getURL()));
            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            		conService.startActivity(intent);
            		conService.mAuthenticatorBind.killMe();
            	  }
            	  else
            		conService.mAuthenticatorBind.doAgreementDialog(ResponceState.SHOW_AGREEMENT.getMessage(),this,this);
            	  return true;
            	}
            }
            return false;
        }
        // Reached when some requested bit is not pending or has already been shown; the bits are
        // cleared so the same check will not match again.
        provCon.responseState &=(~bitWise);
        return false;
    }
    
    public Language getSystemLanguage() {
	   // Compares each Language constant's name with the locale's language code, such as "en";
	   // returns null when no constant matches.
	   Locale l = Locale.getDefault();
	   Language[] languages = Language.values();
	   for(Language lang : languages) {
		   if(lang.name().equals(l.getLanguage())) {
			   return lang;
		   }
	   }
	   
	   return null;
    }    

    public void setCos(CoS mCos) {
    	// Backup and restore both get the same availability states from the CoS, and the current
    	// profile is rebuilt from them before cos is stored.
    	GProp.defSyncProfile.setRawPimAvailableItems(DBconstans.BackupActionType.Backup, mCos.getItemAvailabilityStates());
    	GProp.defSyncProfile.setRawPimAvailableItems(DBconstans.BackupActionType.Restore, mCos.getItemAvailabilityStates());
        setCurrentSyncProfileAndSelectionMasks();
    	cos = mCos;
    }

    public CoS getCos() {
    	return cos;
    }
    
    public void setLastSyncData(LastSyncData mLastSyncData) {
    	lastSyncData = mLastSyncData;
    }
    
    public LastSyncData getLastSyncData() {
    	return lastSyncData;
    }

    public String getAdvertisement() {
      // Never returns null; an unset advertisement reads as an empty string.
      return (mAdvertisement == null) ? "" : mAdvertisement;
    }

    public String setAdvertisement(String a_Advertisement) {
        mAdvertisement = a_Advertisement;
        return a_Advertisement;
    }

    public int getNetworkMinFileBufferSize() {
      // When the small-buffer flag is set, both the minimum and the maximum collapse to the
      // low-memory size.
      return isToUseSmallBufferSize() ? NetSettings.LOW_MEMORY_FILE_BUFFER_SIZE : NetSettings.MIN_FILE_BUFFER_SIZE;
    }

    public int getNetworkMaxFileBufferSize() {
      return isToUseSmallBufferSize() ? NetSettings.LOW_MEMORY_FILE_BUFFER_SIZE : NetSettings.MAX_FILE_BUFFER_SIZE;
    }

    public int getNetworkLowMemoryFileBufferSize() {
      return NetSettings.LOW_MEMORY_FILE_BUFFER_SIZE;
    }

    public boolean isToUseSmallBufferSize() {
      boolean bResult = false;
      // checkOldNetworkFileBufferSize runs first so a stored legacy setting is converted before
      // the flag is read. Any exception is logged and the result stays false.
      try {
    	checkOldNetworkFileBufferSize();
    	SharedPreferences prefs = GProp.APPLICATION_CONTEXT.getSharedPreferences("c_settings", Context.MODE_PRIVATE);
    	bResult = prefs.getBoolean("USE_SMALL_FILE_BUFFER_SIZE", false);
      }
      catch (Exception e) { BackupLog.log(Level.INFO,"Exception in isToUseSmallBufferSize",e); }
      return bResult;
    }

    public void setUseSmallBufferSize(boolean a_bSmallBuffer) {
      try {
    	SharedPreferences prefs = GProp.APPLICATION_CONTEXT.getSharedPreferences("c_settings", Context.MODE_PRIVATE);
    	// commit writes the change synchronously before the method returns.
    	prefs.edit().putBoolean("USE_SMALL_FILE_BUFFER_SIZE", a_bSmallBuffer).commit();
      }
      catch (Exception e) { BackupLog.log(Level.INFO,"Exception in setUseSmallBufferSize",e); }
    }
    
    private void checkOldNetworkFileBufferSize() {
      SharedPreferences prefs = GProp.APPLICATION_CONTEXT.getSharedPreferences("c_settings", Context.MODE_PRIVATE);
      int nFileBufferSize = -1;
      try { nFileBufferSize = prefs.getInt("FILE_BUFFER_SIZE", -1); }
      catch (Exception e) { BackupLog.log(Level.INFO,"Exception in checkOldNetworkFileBufferSize",e); }
      // A stored legacy size of 64 * 1024 becomes the boolean small-buffer flag, and the int is
      // reset to -1 so this conversion happens only once. Any other stored value is left as it is.
      if (nFileBufferSize == 64 * 1024)
    	prefs.edit().putInt("FILE_BUFFER_SIZE", -1).putBoolean("USE_SMALL_FILE_BUFFER_SIZE", true).commit();
    }
    
    public static void openUrl(Context context, String url) {
        // Null or empty URLs are ignored.
        if(TextUtils.isEmpty(url)) return;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity, such as the
            // service. Failures such as no app able to handle the URL are only logged.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }catch (Exception e){
          BackupLog.log(Level.SEVERE,"Cannot open url",e);
        }
    }
    
}
