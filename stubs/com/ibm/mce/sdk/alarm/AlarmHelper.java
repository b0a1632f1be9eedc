// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ibm.mce.sdk.wi.BaseAlarmReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the MCE SDK's alarm helper: the alarm intents of the queue listeners, which
 * BaseAlarmReceiver receives, and turning them all off.
 */
public class AlarmHelper {
    private static final Set<String> LISTENERS = Collections.synchronizedSet(new HashSet<String>());

    /**
     * One alarm per listener class; the extras are the queued task's.
     */
    public static PendingIntent getAlarmIntent(Context context, String listenerName, Map<String, String> extras) {
        LISTENERS.add(listenerName);
        Intent intent = new Intent(context, BaseAlarmReceiver.class).setAction(listenerName);
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void disableSdkAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<String> listeners;
        synchronized (LISTENERS) {
            listeners = new ArrayList<String>(LISTENERS);
        }
        for (String listener : listeners) {
            alarmManager.cancel(getAlarmIntent(context, listener, null));
        }
    }
}
