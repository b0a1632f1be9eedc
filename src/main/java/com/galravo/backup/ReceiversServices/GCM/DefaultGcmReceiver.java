/*
 * Receives push broadcasts and turns their JSON payload into app actions: opening a screen or
 * starting a background sync. onReceive first checks permissions, sets up application data and
 * skips the push while a sync is running, then hands off to processMessage. processMessage reads
 * the payload string from the extras, parses it into a GCM_Message of typed GCM_Command objects,
 * and handles each command in order. Screen commands start an activity at once, while sync
 * commands only build a ConnectionService intent, which is started once after the loop. Subclasses
 * can override processMessage and validatePreRequirements, and both fields are overwritten on
 * every broadcast.
 */
package com.galravo.backup.ReceiversServices.GCM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.AppLogic.PermissionsChecker;
import com.galravo.backup.Protocol.GoogleCloudMessage.GoogleCloudMessagingFactory;
import com.galravo.backup.Protocol.GoogleCloudMessage.IGoogleCloudMessaging;
import com.galravo.backup.Protocol.SyncProfile.SyncProfile;
import com.galravo.backup.ReceiversServices.ConnectionService;
import com.galravo.backup.ReceiversServices.SyncService;

import java.util.Iterator;
import java.util.logging.Level;

public class DefaultGcmReceiver extends BroadcastReceiver {

    /**
     * Fetched again on every processMessage call; in this class it is used only to read the
     * message type for logging.
     */
    protected IGoogleCloudMessaging mGoogleCloudMessaging = null;
    /**
     * Holds the most recently parsed payload; it is replaced on each broadcast and is visible to
     * subclasses.
     */
    protected GCM_Message mGCM_Message = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Any denied permission ends handling here, before application data is touched.
            PermissionsChecker.verifyPermissions(context);
        } catch (PermissionsChecker.PermissionDeniedException e) {
            BackupLog.log(Level.WARNING, "GcmReceiver ignored because of permissions denied.", e);
            return;
        }

        // Must run before processMessage, which reads GProp.gcmKey and
        // GProp.isToUseNotificationBar.
        GProp.initApplicationData(context);
        // A push that arrives while a sync runs is dropped, not queued for later.
        if (SyncService.isServiceRunning()) {
            BackupLog.log(Level.INFO, "Ignoring push since sync service is running");
            return;
        }
        BackupLog.log(Level.INFO, "GCM_BROADCAST_STARTED");

        processMessage(context, intent);
    }

    @SuppressWarnings("unchecked")
    protected void processMessage(Context context, Intent intent) {
        mGoogleCloudMessaging = GoogleCloudMessagingFactory.getInstance(context);
        String messageType = mGoogleCloudMessaging.getMessageType(intent);
        BackupLog.log(Level.INFO, "GCM_MessageType: " + messageType);

        Bundle extras = intent.getExtras();
        // Extension hook; the version below always returns true.
        if (!validatePreRequirements(extras)) {
            return;
        }

        // Null or empty extras end the method with no log and no error.
        if (extras != null && !extras.isEmpty()) {
            BackupLog.log(Level.INFO, "GCM_MessageExtras: " + extras);
            try {
                String rawData = getRawCommandFromBundle(intent.getExtras());
                BackupLog.log(Level.INFO, "GCM_MessageData: " + rawData);

                // Each array element goes through GCM_Command.CustomDeserializer, so one
                // unsupported command makes the whole parse throw and no command runs. When
                // neither extras key holds a payload, rawData is null, Gson returns null, and the
                // iterator call throws into the catch below.
                mGCM_Message = GCM_Message.getGsonBuilder().create().fromJson(rawData, GCM_Message.class);

                GCM_Command gcmCommand;
                SyncAttributes syncAttributes;
                FormAttributes formAttributes;
                DBconstans.BackupActionType action;
                SyncProfile syncProfile;
                Intent formIntent;
                Intent launchIntent = null;
                Iterator<GCM_Command> iterator = mGCM_Message.iterator();
                while (iterator.hasNext()) {
                    gcmCommand = iterator.next();
                    // A null from getCommand makes this switch throw, which abandons the remaining
                    // commands and is logged by the catch; UNDEF has no case and is passed over.
                    switch (gcmCommand.getCommand()) {
                        case OPEN_FORM:
                            formAttributes = (FormAttributes) gcmCommand.getAttributes();
                            // The target is resolved by action string. FLAG_ACTIVITY_NEW_TASK is
                            // needed to start an activity from a receiver context, and CLEAR_TOP
                            // drops activities above an existing instance of the target.
                            formIntent = new Intent("il.co.orange.mybox.Home");
                            formIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            switch (formAttributes.getForm()) {

                                case SYNC:
                                    formIntent.putExtra("EXTRA_OPEN", "Sync");
                                    break;
                                case BACKUP:
                                    formIntent.putExtra("EXTRA_OPEN", "Backup");
                                    break;
                                case RESTORE:
                                    formIntent.putExtra("EXTRA_OPEN", "Restore");
                                    break;
                                case SETTINGS:
                                    formIntent.putExtra("EXTRA_OPEN", "ExtendedSettings");
                                    break;
                                case CLOUD:
                                    formIntent.putExtra("EXTRA_OPEN", "Cloud");
                                    break;
                                // Forms such as BACKUP_MEDIA, HELP or UNDEF (which includes
                                // out-of-range ids) are logged and open nothing.
                                default:
                                    BackupLog.log(Level.SEVERE, "Form: " + formAttributes.getForm() + " is not supported");
                                    formIntent = null;
                            }
                            if (formIntent != null) {
                                // Started immediately for each command, so a payload with two
                                // OPEN_FORM commands opens two screens in turn.
                                context.startActivity(formIntent);
                            }
                            break;
                        case SYNC:
                            syncAttributes = (SyncAttributes) gcmCommand.getAttributes();
                            // Missing attributes, or an action that cannot be read from the
                            // profile, fall back to a Backup action with no profile extras.
                            if (syncAttributes != null) {
                                // getProfile can throw ProfileException; the catch below logs it
                                // and no sync is started.
                                syncProfile = syncAttributes.getProfile();
                                action = syncAttributes.getActionType();
                            } else {
                                action = null;
                                syncProfile = null;
                            }
                            if (action == null) {
                                action = DBconstans.BackupActionType.Backup;
                            }
                            // Each SYNC command replaces launchIntent, so only the last one in the
                            // payload is started.
                            launchIntent = new Intent(context, ConnectionService.class);
                            launchIntent.putExtra("EXTRA_BACKUP_ACTION_TYPE", action.name());
                            if (syncProfile != null) {
                                launchIntent.putExtra("itemsBitwise", syncProfile.getRawSyncValidItems(action));
                                // The item states travel as lower-case hex without leading zeros;
                                // for example 255 becomes "ff".
                                launchIntent.putExtra("EXTRA_PUSH_SYNC_PROFILE", Long.toHexString(syncProfile.getRawItemStates(action)));
                            }

                            launchIntent.putExtra("useNotificationBar", GProp.isToUseNotificationBar);
                            launchIntent.putExtra("isAutoRun", true);
                            launchIntent.putExtra("isBackground", true);
                            break;
                    }
                }
                if (launchIntent != null) {
                    // Runs once after every command is handled; on API 26 and later this starts
                    // the service as a foreground service.
                    ContextCompat.startForegroundService(context, launchIntent);
                }
            } catch (Exception e) {
                BackupLog.log(Level.WARNING, "Unable to parse GCM message: " + extras.toString(), e);
            }
        }
    }

    protected String getRawCommandFromBundle(Bundle extras) {
        // The payload is looked up under the configured key first, then under the notification
        // body key, and is null when neither is present; extras must not be null.
        String msg = extras.getString(GProp.gcmKey);
        if (msg == null) {
            msg = extras.getString("gcm.notification.body");
        }
        return msg;
    }

    public boolean validatePreRequirements(Bundle extras) {
        // Always true here, so processMessage continues past its check.
        return true;
    }
}
