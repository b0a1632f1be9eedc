/*
 * Extends the base push handler with a login check, a mobile-data guard and a different launch
 * path for SYNC. handleActionReceiver verifies permissions, requires stored credentials, then ORs
 * selected profile bits from every SYNC command. If any of those bits are set,
 * isToAcceptMediaBackupAndRestoreUpon3GConnection is off and the active network is mobile, it
 * posts a notice instead of syncing; otherwise it defers to the base receiver. processMessage
 * parses commands as the base does, but a SYNC opens SignInActivity when the app is in the
 * foreground and starts ConnectionService with a plain startService when the app is in the
 * background.
 */
package com.galravo.backup.ReceiversServices.FCM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.AppLogic.PermissionsChecker;
import com.galravo.backup.DispLogic.DispManager;
import com.galravo.backup.DispLogic.SignInActivity;
import com.galravo.backup.Protocol.SyncProfile.SyncProfile;
import com.galravo.backup.R;
import com.galravo.backup.ReceiversServices.ConnectionService;
import com.galravo.backup.ReceiversServices.GCM.FormAttributes;
import com.galravo.backup.ReceiversServices.GCM.GCM_Command;
import com.galravo.backup.ReceiversServices.GCM.GCM_Message;
import com.galravo.backup.ReceiversServices.GCM.SyncAttributes;
import com.galravo.backup.network.NetSettings;

import java.util.logging.Level;

public class FcmActionHandlerService extends DefFcmActionHandlerService {
	////////////////////GCM Receiver////////////////////////////////////
	private static final int NOTIFICATION_ID = 1000;
	
	@Override
	protected void handleActionReceiver(Context context, Intent intent) {
		try
		{
			try {
				// The permission check runs again here, so a denial at this point also drops the
				// push without syncing.
				PermissionsChecker.verifyPermissions(context);
			} catch (PermissionsChecker.PermissionDeniedException e) {
				BackupLog.log(Level.WARNING,"GcmReceiver ignored because of permissions denied.", e);
				return;
			}

			GProp.initApplicationData(context);

			// An unauthenticated push throws and lands in the catch below, which logs at SEVERE;
			// nothing reaches the base handler.
			if (!isAuthenticated()){
				throw new Exception(	"User must be registered to service before receiving push");
			}

			// The extras are parsed here and again in processMessage; this pass only collects the
			// SYNC profile bits.
			String fcmMessageData = getRawCommandFromBundle(intent.getExtras());
			BackupLog.log(Level.INFO, "GCM message raw data: " + fcmMessageData);

			GCM_Message  gcm_Message = GCM_Message.getGsonBuilder().create().fromJson(fcmMessageData, GCM_Message.class);
			// Stays zero unless some SYNC command carries a masked bit, for example raw profiles
			// 0x1000000 and 0x10000000 across two commands give 0x11000000.
			long profileFlagsToSync = 0;
			for (GCM_Command gcm : gcm_Message){
				if(gcm.getCommand() == GCM_Command.Command.SYNC){
					SyncAttributes attributes = (SyncAttributes)gcm.getAttributes();
					// Only bits 24, 28 and 32 of each SYNC command's raw profile count, and they
					// are OR-ed across all commands. A SYNC without attributes adds no bits.
					if (attributes != null) {
						profileFlagsToSync |= (0x111000000L & attributes.getRawProfile());
					}
				}
			}
			
			// Either no masked bits were requested or the setting allows mobile data, so the base
			// SyncService check and processMessage follow.
			if(profileFlagsToSync == 0 || GProp.appProperties.isToAcceptMediaBackupAndRestoreUpon3GConnection){
				super.handleActionReceiver(context, intent);
			}else{
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				int connType = cm.getActiveNetworkInfo().getType();	
				// Only the mobile connection types block the sync; Wi-Fi, Ethernet and any other
				// type go to the base handler.
				if (connType == ConnectivityManager.TYPE_MOBILE || 
						connType == ConnectivityManager.TYPE_MOBILE_DUN  || 
						connType == ConnectivityManager.TYPE_MOBILE_HIPRI || 
						connType == ConnectivityManager.TYPE_MOBILE_SUPL)
				{
					// The custom layout shows the same disabled-on-mobile message that the ticker
					// and content text carry.
					RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
			
					contentView.setTextViewText(R.id.notification_txt_report, context.getText(R.string.GCM_NOTIFICATION_MESSAGE_3G_DISABLED));
					
					// Tapping the notice fires a broadcast of an empty intent, and
					// FLAG_UPDATE_CURRENT reuses the PendingIntent for request code
					// NOTIFICATION_ID.
					Notification notification = new NotificationCompat.Builder(context)
							.setSmallIcon(R.drawable.app_ico)
							.setTicker(context.getText(R.string.GCM_NOTIFICATION_MESSAGE_3G_DISABLED))
							.setWhen(System.currentTimeMillis())
							.setContentTitle("")
							.setContentText(context.getText(R.string.GCM_NOTIFICATION_MESSAGE_3G_DISABLED))
							.setContentIntent(PendingIntent.getBroadcast(context, NOTIFICATION_ID, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
							.setContent(contentView)
							.build();
					
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// The push is not retried; after this notice the message is discarded.
					notificationManager.notify(NOTIFICATION_ID, notification);
				}else{
					super.handleActionReceiver(context, intent);
				}
			}
		}catch (Exception e){
			// Catches the authentication failure above as well as parse and cast exceptions, so a
			// bad push ends with a log entry.
			BackupLog.log(Level.SEVERE, "Unable to process gcm ", e);
		}
	}
	
	@Override
	protected void processMessage(Context context, Intent intent)
	{
		Bundle resultExtras = intent.getExtras();
    	
    	if(validatePreRequirements(resultExtras)) 
    	{
    		if (resultExtras != null && !resultExtras.isEmpty()) { // has effect of unparcelling Bundle
    			BackupLog.log(Level.INFO, "GCM_MessageExtras: " + resultExtras);
                try {
                    String gcmMessageData = getRawCommandFromBundle(resultExtras);
                    BackupLog.log(Level.INFO, "GCM_MessageData: " + gcmMessageData);

                    GCM_Message message = GCM_Message.getGsonBuilder().create().fromJson(gcmMessageData, GCM_Message.class);
                    mGCM_Message = message;

                    Intent intentWorkingActivity = null;
                    // Declared outside the loop, so a later SYNC without attributes keeps the
                    // profile and action type of an earlier one. Once any SYNC is seen, actionType
                    // is at least Backup, which the background branch relies on.
                    DBconstans.BackupActionType actionType = null;
                    SyncProfile profile = null;
                    for (GCM_Command gcm : message){
                        Intent currentIntent = null;
                        switch (gcm.getCommand()) {
                            case SYNC: {
                                SyncAttributes attributes = (SyncAttributes) gcm.getAttributes();
                                if(attributes != null){
                                    profile = attributes.getProfile();
                                    actionType = attributes.getActionType();
                                }
                                if(actionType == null) actionType = DBconstans.BackupActionType.Backup;
                                // Built for SignInActivity up front; the foreground path reuses
                                // this intent, and the background path copies its extras into a
                                // new service intent.
                                currentIntent = new Intent(context, SignInActivity.class);

                                currentIntent.putExtra("EXTRA_BACKUP_ACTION_TYPE", actionType.name());
                                if (profile != null) {
                                    currentIntent.putExtra("itemsBitwise", profile.getRawSyncValidItems(actionType));
                                    currentIntent.putExtra("EXTRA_PUSH_SYNC_PROFILE", Long.toHexString(profile.getRawItemStates(actionType))); 
                                }

                                currentIntent.putExtra("useNotificationBar", GProp.isToUseNotificationBar);
                                currentIntent.putExtra("isAutoRun", true);

                                // The last SYNC wins; only one sign-in screen or service start
                                // follows the loop.
                                intentWorkingActivity = currentIntent;
                                break;
                            }
                            case OPEN_FORM: {
                                FormAttributes attributes = (FormAttributes) gcm.getAttributes();
                                currentIntent = new Intent("il.co.orange.mybox.Home");
                                currentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                switch (attributes.getForm()) {
                                    case SYNC: {
                                        currentIntent.putExtra("EXTRA_OPEN", "Sync");
                                        break;
                                    }
                                    case BACKUP: {
                                        currentIntent.putExtra("EXTRA_OPEN", "Backup");
                                        break;
                                    }
                                    case RESTORE: {
                                        currentIntent.putExtra("EXTRA_OPEN", "Restore");
                                        break;
                                    }
                                    case SETTINGS: {
                                        currentIntent.putExtra("EXTRA_OPEN", "ExtendedSettings");
                                        break;
                                    }
                                    case CLOUD: {
                                        currentIntent.putExtra("EXTRA_OPEN", "Cloud");
                                        break;
                                    }
                                    default: {
                                        BackupLog.log(Level.SEVERE, "Form: " + attributes.getForm() + " is not supported");
                                        currentIntent = null;
                                        break;
                                    }
                                }
                                if (currentIntent != null) {
                                    context.startActivity(currentIntent);
                                }

                                break;
                            }
                        }
                    }

                    if(intentWorkingActivity != null){
                        // In the foreground case SignInActivity comes up with the sync extras and
                        // isBackground false, and no service is started here.
                        if (!DispManager.isApplicationInBackground(context)){
                            intentWorkingActivity.setClass(context, SignInActivity.class);
                            intentWorkingActivity.addCategory(Intent.CATEGORY_LAUNCHER);
                            intentWorkingActivity.putExtra("isBackground", false);
                            // setFlags replaces any earlier flags; NEW_TASK is needed because the
                            // activity is started from a service context.
                            intentWorkingActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            context.startActivity(intentWorkingActivity);
                        }else{
                            // In the background case a fresh intent carries the same extras plus
                            // isBackground true, and it is started with startService rather than
                            // startForegroundService.
                            Intent serviceIntent = new Intent(context, ConnectionService.class);  
                            // actionType is non-null here because it was set to at least Backup
                            // when intentWorkingActivity was built.
                            serviceIntent.putExtra("EXTRA_BACKUP_ACTION_TYPE", actionType.name());
                            if (profile != null) {
                                serviceIntent.putExtra("itemsBitwise", profile.getRawSyncValidItems(actionType));
                                serviceIntent.putExtra("EXTRA_PUSH_SYNC_PROFILE", Long.toHexString(profile.getRawItemStates(actionType))); 
                            }

                            serviceIntent.putExtra("useNotificationBar", GProp.isToUseNotificationBar);
                            serviceIntent.putExtra("isAutoRun", true);
                            serviceIntent.putExtra("isBackground", true);
                            context.startService(serviceIntent);
                        }
                    }
                } catch (Exception jsonExc) {
                    BackupLog.log(Level.WARNING, "Unable to parse GCM message: " + resultExtras.toString(), jsonExc);
                }
            }
    	}
    }
	
	/**
	 * Any profile without a case of its own returns false, so pushes are refused for it.
	 */
	private static boolean isAuthenticated(){
		boolean result = false;
		
		switch (NetSettings.profile) {
			// For this case a non-empty username is enough; if it is empty, control falls through
			// to the next cases and is judged by the saved key instead.
			case SMILE_012:
				result = !TextUtils.isEmpty(GProp.appProperties.getUsername());
				if( result ) break;
			case ORANGE:
			case PELE: {
				// Both a non-empty uKey and isCredentialsSaved are required; either one alone
				// yields false.
				result = !TextUtils.isEmpty(GProp.appProperties.uKey) && GProp.appProperties.isCredentialsSaved;
				break;
			}
			default:
				break;			
		}
		
		return result;
	}
}
