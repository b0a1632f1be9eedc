/*
 * Turns push-message starts into work. startActionReceiver launches the service in the foreground
 * with the push extras, and onCreate posts the required foreground notification on Android O and
 * later. onStartCommand hands each start to a new background thread, which checks permissions,
 * initialises application data and routes by action. The receiver action is dropped while
 * SyncService runs; otherwise both actions reach processMessage. processMessage parses the JSON
 * command list, opens screens for OPEN_FORM commands at once and, after the loop, starts
 * ConnectionService for the last SYNC command.
 */
package com.galravo.backup.ReceiversServices.FCM;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.AppLogic.PermissionsChecker;
import com.galravo.backup.Protocol.SyncProfile.SyncProfile;
import com.galravo.backup.R;
import com.galravo.backup.ReceiversServices.ConnectionService;
import com.galravo.backup.ReceiversServices.GCM.FormAttributes;
import com.galravo.backup.ReceiversServices.GCM.GCM_Command;
import com.galravo.backup.ReceiversServices.GCM.GCM_Message;
import com.galravo.backup.ReceiversServices.GCM.SyncAttributes;
import com.galravo.backup.ReceiversServices.SyncService;

import java.util.logging.Level;

public class DefFcmActionHandlerService extends Service {
	
	/**
	 * Last message parsed by processMessage; it is written from the worker thread of each start,
	 * so overlapping starts overwrite each other.
	 */
	protected GCM_Message mGCM_Message = null;

	////////////////////GCM Receiver////////////////////////////////////
	protected static final String ACTION_FCM_RECEIVER = "il.co.orange.mybox.ReceiversServices.action.RECEIVER";
    /**
     * The processor action skips the SyncService check that the receiver action applies;
     * startActionReceiver only ever sends the receiver action.
     */
    protected static final String ACTION_FCM_PROCESSOR = "il.co.orange.mybox.ReceiversServices.action.PROCESSOR";

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, since a service launched through startForegroundService on O and later
        // has to call startForeground shortly after starting or the system stops it.
        startForegroundIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopForegroundIfNeeded();
    }

    private void startForegroundIfNeeded() {
        // Below O, ContextCompat.startForegroundService falls back to a plain startService, so no
        // foreground notification is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        Notification notification = new NotificationCompat.Builder(this, "Backup_default_notification_channel")
                .setSound(Uri.EMPTY)
                .setSmallIcon(R.drawable.app_ico)
                .setContentTitle(getString(R.string.My_Phone_Backup))
                .setContentText("")
                .build();
        // Every start uses the same fixed id, so overlapping starts update one notification rather
        // than stacking several.
        startForeground(4141, notification);
    }

    private void stopForegroundIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        // Passing true also removes the notification posted in startForegroundIfNeeded.
        stopForeground(true);
    }

    /**
	 * Starts this service to perform action receiver (GCM)
	 */
	public static void startActionReceiver(Context context, Bundle extras, Class<?> serviceClass) {

        // serviceClass lets callers launch a subclass such as FcmActionHandlerService, whose
        // overrides then handle the push.
        Intent intent = new Intent(context, serviceClass);
		intent.setAction(ACTION_FCM_RECEIVER);
		// The whole push payload goes into the intent so that processMessage can read the raw
		// command from these extras later.
		intent.putExtras(extras);

        ContextCompat.startForegroundService(context, intent);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        final Context context = this;
        // The work runs off the main thread so that onStartCommand returns at once while
        // permissions, data initialisation and parsing proceed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // intent is null when the system recreates the sticky service without a
                    // pending start; in that case only stopSelf runs.
                    if(intent != null) {
                        try {
                            PermissionsChecker.verifyPermissions(context);
                        } catch (PermissionsChecker.PermissionDeniedException e) {
                            BackupLog.log(Level.WARNING, "PushActionHandlerService ignored because of permissions denied.", e);
                            return;
                        }

                        // Runs before routing because processMessage and getRawCommandFromBundle
                        // read GProp values such as gcmKey and isToUseNotificationBar.
                        GProp.initApplicationData(context);

                        final String action = intent.getAction();
                        // Any other action, or none, matches neither branch, and the start simply
                        // stops.
                        if (ACTION_FCM_PROCESSOR.equals(action)) {
                            handleActionProcessor(context, intent);
                        } else if (ACTION_FCM_RECEIVER.equals(action)) {
                            handleActionReceiver(context, intent);
                        }
                    }
                }catch (Exception e){
                    BackupLog.log(Level.WARNING, "PushActionHandlerService failed to handle push.", e);
                }finally {
                    // Every path, including the early permission return and any exception, ends
                    // here. The service, and with it the foreground notification, stops only when
                    // no later start has arrived.
                    stopSelf(startId);
                }
            }
        }).start();

	    // A killed service is recreated, possibly with a null intent, which the null check above
	    // absorbs.
	    return START_STICKY;
	}

	protected void handleActionProcessor(Context context, Intent intent) {
		processMessage(context,intent);
	}

	/**
	 * Handle action  in the provided background thread with the provided parameters.
	 */
	protected void handleActionReceiver(Context context, Intent intent) {
		// Avoids starting a second run on top of one already in progress; the push is dropped, not
		// queued.
		if(SyncService.isServiceRunning()){
			BackupLog.log(Level.INFO, "Ignoring push since sync service is running");
		}else {
			handleActionProcessor(context, intent);
		}
	}

	protected void processMessage(Context context, Intent intent) {
    	Bundle resultExtras = intent.getExtras();
    	
    	// Always true in this class; a subclass may override validatePreRequirements to veto a
    	// message before parsing.
    	if(validatePreRequirements(resultExtras)) 
    	{
    		if (resultExtras != null && !resultExtras.isEmpty()) { // has effect of unparcelling Bundle
    			BackupLog.log(Level.INFO, "FCM_MessageExtras: " + resultExtras);
                try {
                    String fcmMessageData = getRawCommandFromBundle(intent.getExtras());
                    BackupLog.log(Level.INFO, "FCM_MessageData: " + fcmMessageData);

                    // Gson returns null for a null string, so a payload with neither key throws a
                    // NullPointerException in the loop below, which the catch logs as a warning.
                    GCM_Message message = GCM_Message.getGsonBuilder().create().fromJson(fcmMessageData, GCM_Message.class);
                    mGCM_Message = message;

                    // Only one service start per message: each SYNC replaces the previous intent,
                    // so with two SYNC commands only the second reaches ConnectionService.
                    Intent serviceIntent = null;
                    for (GCM_Command gcm : message){
                        Intent currentIntent = null;
                        switch (gcm.getCommand()) {
                            case SYNC: {
                                // Attributes of another type throw ClassCastException here, which
                                // is caught below as a parse failure.
                                SyncAttributes attributes = (SyncAttributes) gcm.getAttributes();
                                SyncProfile profile = null;
                                DBconstans.BackupActionType actionType = null;
                                if(attributes != null){
                                    profile = attributes.getProfile();
                                    actionType = attributes.getActionType();
                                }
                                // Missing attributes or action type default to Backup, so a bare
                                // SYNC still starts a backup, without profile extras.
                                if(actionType == null) actionType = DBconstans.BackupActionType.Backup;
                                currentIntent = new Intent(context, ConnectionService.class);

                                currentIntent.putExtra("EXTRA_BACKUP_ACTION_TYPE", actionType.name());
                                if (profile != null) {
                                    currentIntent.putExtra("itemsBitwise", profile.getRawSyncValidItems(actionType));
                                    // The item states travel as hex text; for example, a value of
                                    // 255 is sent as "ff".
                                    currentIntent.putExtra("EXTRA_PUSH_SYNC_PROFILE", Long.toHexString(profile.getRawItemStates(actionType))); // need to extract from profile information about the item type + state
                                }

                                currentIntent.putExtra("useNotificationBar", GProp.isToUseNotificationBar);
                                currentIntent.putExtra("isAutoRun", true);
                                currentIntent.putExtra("isBackground", true);

                                serviceIntent = currentIntent;
                                break;
                            }
                            case OPEN_FORM: {
                                FormAttributes attributes = (FormAttributes) gcm.getAttributes();
                                // Activities start inside the loop, once per OPEN_FORM command, so
                                // several forms in one message each launch in turn.
                                currentIntent = new Intent("il.co.orange.mybox.Home");
                                // NEW_TASK is required to start an activity from a service
                                // context; CLEAR_TOP brings an existing home screen forward
                                // instead of stacking another.
                                currentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                switch (attributes.getForm()){
                                    case SYNC:{
                                        currentIntent.putExtra("EXTRA_OPEN", "Sync");
                                        break;
                                    }
                                    case BACKUP:{
                                        currentIntent.putExtra("EXTRA_OPEN", "Backup");
                                        break;
                                    }
                                    case RESTORE:{
                                        currentIntent.putExtra("EXTRA_OPEN", "Restore");
                                        break;
                                    }
                                    case SETTINGS:{
                                        currentIntent.putExtra("EXTRA_OPEN", "ExtendedSettings");
                                        break;
                                    }
                                    case CLOUD:{
                                        currentIntent.putExtra("EXTRA_OPEN", "Cloud");
                                        break;
                                    }
                                    // Unknown form types are logged and skipped, and later
                                    // commands still run.
                                    default:{
                                        BackupLog.log(Level.SEVERE, "Form: " + attributes.getForm() + " is not supported");
                                        currentIntent = null;
                                        break;
                                    }
                                }
                                if(currentIntent != null){
                                    context.startActivity(currentIntent);
                                }

                                break;
                            }
                        }
                    }

                    if(serviceIntent != null){
                        // Started after the loop, so every OPEN_FORM screen in the message is
                        // launched before the sync service starts.
                        ContextCompat.startForegroundService(context, serviceIntent);
                    }
                } catch (Exception jsonExc) {
                    BackupLog.log(Level.WARNING, "Unable to parse FCM message: " + resultExtras.toString(), jsonExc);
                }
            }
    	}
    }
	
	protected String getRawCommandFromBundle(Bundle bundle){
        // Looks up the payload under the key held in GProp first; the result is null if neither
        // key holds a string.
        String rawCommand = bundle.getString(GProp.gcmKey);
        if(rawCommand == null){
            // fall back to the notification body
            rawCommand = bundle.getString("gcm.notification.body");
        }

        return rawCommand;
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only through start commands.
		return null;
	}
	
	public boolean validatePreRequirements(Bundle resultExtras){
		// The base hook accepts every bundle, including null or empty ones; processMessage then
		// skips null or empty bundles itself.
		return true;
	}
}
