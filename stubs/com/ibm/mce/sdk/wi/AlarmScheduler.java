// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.wi;

import android.app.AlarmManager;
import android.content.Context;

import com.ibm.mce.sdk.alarm.AlarmHelper;

import java.util.Map;

/**
 * Stand-in for the MCE SDK's alarm scheduler: sets and cancels a queue listener's retry alarm.
 */
public class AlarmScheduler {
    private final AlarmManager alarmManager;

    public AlarmScheduler(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The alarm waits the listener's current backoff; the next retry then waits one step longer.
     */
    public void schedule(Context context, QueueAlarmListener listener, Map<String, String> extras) {
        listener.scheduleAlarms(context, alarmManager, AlarmHelper.getAlarmIntent(context, listener.getClass().getName(), extras), false);
        listener.getBackoff(context).increase();
    }

    public void cancel(Context context, QueueAlarmListener listener) {
        alarmManager.cancel(AlarmHelper.getAlarmIntent(context, listener.getClass().getName(), null));
    }
}
