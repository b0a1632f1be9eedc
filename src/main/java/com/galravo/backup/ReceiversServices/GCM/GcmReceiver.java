/*
 * Extends the default push handling with an authentication gate and a mobile-network check for
 * media sync. onReceive parses the payload once and ORs together selected bits of every SYNC
 * command's raw profile. If any of those bits are set, media over mobile data is not accepted and
 * the active network is a mobile type, it posts a notification and handles nothing else. Otherwise
 * it calls the parent onReceive, which runs its own gates and then this class's processMessage,
 * parsing the payload a second time. That override opens SignInActivity when the app is in front
 * and starts ConnectionService directly when it is in the background.
 */
package com.galravo.backup.ReceiversServices.GCM;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.galravo.backup.Protocol.GoogleCloudMessage.GoogleCloudMessagingFactory;
import com.galravo.backup.Protocol.SyncProfile.SyncProfile;
import com.galravo.backup.R;
import com.galravo.backup.ReceiversServices.ConnectionService;
import com.galravo.backup.network.NetSettings;
import com.galravo.backup.utils.Utils;

import java.util.Iterator;
import java.util.logging.Level;

@Deprecated
public class GcmReceiver extends DefaultGcmReceiver {
    /**
     * Serves as both the notification id and the PendingIntent request code, so a later push
     * replaces the earlier notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logged before any check, so every received intent appears in the log, including ones
        // later rejected.
        BackupLog.log(Level.SEVERE, "Received intent: " + Utils.intentToString(intent));
        // Every failure below, including the thrown authentication error, ends in the SEVERE log
        // at the bottom; nothing is rethrown to the system.
        try {

            try {
                PermissionsChecker.verifyPermissions(context);
            } catch (PermissionsChecker.PermissionDeniedException e) {
                BackupLog.log(Level.WARNING, "GcmReceiver ignored because of permissions denied.", e);
                return;
            }

            GProp.initApplicationData(context);
            // A user without stored credentials never reaches parsing; the push is only logged.
            if (!isAuthenticated()) {
                throw new Exception("User must be registered to service before receiving push");
            }
            // If the intent has no extras, this call throws into the outer catch.
            String rawData = getRawCommandFromBundle(intent.getExtras());
            BackupLog.log(Level.INFO, "GCM message raw data: " + rawData);
            // Parsed here only to inspect the SYNC commands; processMessage parses the same
            // payload again.
            GCM_Message message = GCM_Message.getGsonBuilder().create().fromJson(rawData, GCM_Message.class);
            Iterator<GCM_Command> iterator = message.iterator();
            long syncItems = 0;
            while (iterator.hasNext()) {
                GCM_Command gcmCommand = iterator.next();
                // The == comparison tolerates the null that getCommand returns for unknown ids,
                // unlike the switch in processMessage.
                if (gcmCommand.getCommand() == GCM_Command.Command.SYNC) {
                    SyncAttributes syncAttributes = (SyncAttributes) gcmCommand.getAttributes();
                    // media items of the requested sync profile
                    if (syncAttributes != null) {
                        // Bits are accumulated across all SYNC commands: a raw profile of
                        // 0x1000000 keeps 0x1000000 and makes syncItems non-zero, while 0x2000000
                        // masks to 0.
                        syncItems |= syncAttributes.getRawProfile() & 0x111000000L;
                    }
                }
            }

            // The network is checked only when media bits were requested and the setting rules out
            // media transfers on mobile data.
            boolean shouldAddNotification = syncItems != 0 && !GProp.appProperties.isToAcceptMediaBackupAndRestoreUpon3GConnection;
            boolean is3G = false;
            if (shouldAddNotification) {
                ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connectMgr.getActiveNetworkInfo();
                int netType = netInfo.getType();
                // The four mobile types set is3G; Wi-Fi, Ethernet and other types leave it false,
                // so the push is processed normally.
                switch (netType) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                        is3G = true;
                        break;
                }
            }
            // When both conditions hold, no command is processed, not even OPEN_FORM commands;
            // only the notification is shown.
            if (shouldAddNotification && is3G) {
                // The custom layout shows the same string resource that is used as ticker and
                // content text.
                RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.notification);
                remoteView.setTextViewText(R.id.notification_txt_report, context.getText(R.string.GCM_NOTIFICATION_MESSAGE_3G_DISABLED));
                // The content intent broadcasts an empty Intent; FLAG_UPDATE_CURRENT with the
                // fixed request code reuses one PendingIntent across pushes.
                Notification mNotification = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.app_ico)
                        .setTicker(context.getText(R.string.GCM_NOTIFICATION_MESSAGE_3G_DISABLED))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle("")
                        .setContentText(context.getText(R.string.GCM_NOTIFICATION_MESSAGE_3G_DISABLED))
                        .setContentIntent(PendingIntent.getBroadcast(context, NOTIFICATION_ID, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
                        .setContent(remoteView).build();
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, mNotification);
            } else {
                // The parent repeats the permission check and data setup, drops the push if a sync
                // is running, and then dispatches to the processMessage override below.
                super.onReceive(context, intent);
            }
        } catch (Exception exception) {
            BackupLog.log(Level.SEVERE, "Unable to process gcm ", exception);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void processMessage(Context context, Intent intent) {
        mGoogleCloudMessaging = GoogleCloudMessagingFactory.getInstance(context);
        String messageType = mGoogleCloudMessaging.getMessageType(intent);
        BackupLog.log(Level.INFO, "GCM_MessageType: " + messageType);

        Bundle extras = intent.getExtras();
        if (!validatePreRequirements(extras)) {
            return;
        }

        if (extras != null && !extras.isEmpty()) {
            BackupLog.log(Level.INFO, "GCM_MessageExtras: " + extras);
            try {
                String rawData = getRawCommandFromBundle(extras);
                BackupLog.log(Level.INFO, "GCM_MessageData: " + rawData);

                // Parsed again from the same extras; a parse failure here is logged at WARNING by
                // the inner catch, not by onReceive.
                mGCM_Message = GCM_Message.getGsonBuilder().create().fromJson(rawData, GCM_Message.class);

                GCM_Command gcmCommand;
                SyncAttributes syncAttributes;
                FormAttributes formAttributes;
                // action and syncProfile are declared once outside the loop and never reset, so a
                // SYNC command without attributes reuses the values of an earlier SYNC command, or
                // falls back to Backup with no profile if none came before.
                DBconstans.BackupActionType action = null;
                SyncProfile syncProfile = null;
                Intent formIntent;
                Intent launchIntent = null;
                Iterator<GCM_Command> iterator = mGCM_Message.iterator();
                while (iterator.hasNext()) {
                    gcmCommand = iterator.next();
                    switch (gcmCommand.getCommand()) {
                        case OPEN_FORM:
                            formAttributes = (FormAttributes) gcmCommand.getAttributes();
                            formIntent = new Intent("il.co.orange.mybox.Home");
                            formIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Same form handling as the parent: unsupported ids are logged and
                            // open nothing, and each OPEN_FORM starts its activity immediately.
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
                                default:
                                    BackupLog.log(Level.SEVERE, "Form: " + formAttributes.getForm() + " is not supported");
                                    formIntent = null;
                            }
                            if (formIntent != null) {
                                context.startActivity(formIntent);
                            }
                            break;
                        case SYNC:
                            syncAttributes = (SyncAttributes) gcmCommand.getAttributes();
                            if (syncAttributes != null) {
                                syncProfile = syncAttributes.getProfile();
                                action = syncAttributes.getActionType();
                            }
                            if (action == null) {
                                action = DBconstans.BackupActionType.Backup;
                            }
                            // The last SYNC command wins; its action and profile extras decide
                            // what the two launch paths after the loop receive.
                            launchIntent = new Intent(context, SignInActivity.class);
                            launchIntent.putExtra("EXTRA_BACKUP_ACTION_TYPE", action.name());
                            if (syncProfile != null) {
                                launchIntent.putExtra("itemsBitwise", syncProfile.getRawSyncValidItems(action));
                                launchIntent.putExtra("EXTRA_PUSH_SYNC_PROFILE", Long.toHexString(syncProfile.getRawItemStates(action)));
                            }

                            launchIntent.putExtra("useNotificationBar", GProp.isToUseNotificationBar);
                            launchIntent.putExtra("isAutoRun", true);
                            break;
                    }
                }
                if (launchIntent != null) {
                    // With the app in front, the user is sent through SignInActivity as a launcher
                    // entry; setFlags replaces the existing flags rather than adding to them.
                    if (!DispManager.isApplicationInBackground(context)) {
                        launchIntent.setClass(context, SignInActivity.class);
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        launchIntent.putExtra("isBackground", false);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        context.startActivity(launchIntent);
                    }else{
                        Intent serIntent = new Intent(context, ConnectionService.class);
                        // action is non-null here because launchIntent is set only in the SYNC
                        // case, which always assigns an action.
                        serIntent.putExtra("EXTRA_BACKUP_ACTION_TYPE", action.name());
                        if (syncProfile != null) {
                            serIntent.putExtra("itemsBitwise", syncProfile.getRawSyncValidItems(action));
                            serIntent.putExtra("EXTRA_PUSH_SYNC_PROFILE", Long.toHexString(syncProfile.getRawItemStates(action)));
                        }

                        serIntent.putExtra("useNotificationBar", GProp.isToUseNotificationBar);
                        serIntent.putExtra("isAutoRun", true);
                        serIntent.putExtra("isBackground", true);
                        // Started as a plain service, unlike the parent, which uses
                        // ContextCompat.startForegroundService.
                        context.startService(serIntent);
                    }
                }
            } catch (Exception e) {
                BackupLog.log(Level.WARNING, "Unable to parse GCM message: " + extras.toString(), e);
            }
        }
    }

    /**
     * Only three network profiles can pass. The username-based one passes with a non-empty
     * username; otherwise it falls through to the same check the other two use, a non-empty uKey
     * plus saved credentials. Every other profile returns false.
     */
    private static boolean isAuthenticated() {
        switch (NetSettings.profile) {
            case SMILE_012:
                if (!TextUtils.isEmpty(GProp.appProperties.getUsername())) {
                    return true;
                }
                // otherwise falls back to the key based check
            case ORANGE:
            case PELE:
                if (!TextUtils.isEmpty(GProp.appProperties.uKey) && GProp.appProperties.isCredentialsSaved) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
}
