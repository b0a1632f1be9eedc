package com.galravo.backup.ReceiversServices;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.AlarmManagerCompat;

import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.KitKatSMSRecieverStub.PrepareSmsActivity;

public class BootUpReceiver extends BroadcastReceiver {
	final static long START_AUTO_SYNC = 10*1000; // 10 secs after boot
	public static final String INTENT_ACTION_START_BACKUP_SERVICE_SCHEDULED =
			"galravo.backup.intent.action.START_BACKUP_SERVICE_SCHEDULED";

	public BootUpReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		GProp.initApplicationData(context);
		PrepareSmsActivity.processNotificationRemoveFromDefaults(context);

		if(GProp.initPlatformOnly(context)) {
			return;
		}

		if (GProp.platformConfig != null &&
			GProp.platformConfig.isAllowRunInBootUp() && !GProp.appProperties.isFirstRun && GProp.appProperties.isStartUpAutoStartSync &&
			(GProp.appProperties.smsKey != null && !GProp.appProperties.smsKey.equals(""))) {
			scheduleService(context, START_AUTO_SYNC);
		}
	}

	public static void scheduleService(Context context, long delay) {

		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmMgr != null) {
			Intent intent = new Intent(INTENT_ACTION_START_BACKUP_SERVICE_SCHEDULED).setPackage(context.getPackageName());
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			long triggerMillis = System.currentTimeMillis() + delay;
			AlarmManagerCompat.setAndAllowWhileIdle(alarmMgr, AlarmManager.RTC, triggerMillis, pendingIntent);
		}
	}

	public static void cancelScheduledService(Context context) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmMgr != null) {
			Intent intent = new Intent(INTENT_ACTION_START_BACKUP_SERVICE_SCHEDULED).setPackage(context.getPackageName());
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			alarmMgr.cancel(pendingIntent);
		}
	}
}
