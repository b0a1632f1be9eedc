// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.wi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.ibm.mce.sdk.alarm.BackOff;
import com.ibm.mce.sdk.queue.QueueManger;
import com.ibm.mce.sdk.util.HttpHelper;

import java.util.Map;

/**
 * Stand-in for the MCE SDK's queue listener: what a task queue runs for its head task (the job
 * class), and the alarm and backoff for retrying that task. It is a plain object, not an Android
 * service; the name only identifies it in logs.
 */
public abstract class QueueAlarmListener {
    private final String name;

    protected QueueAlarmListener(String name) {
        this.name = name;
    }

    /** The QueueJob that runs this listener's tasks. */
    public abstract Class getJobClass(Context context);

    /** Sets the retry alarm; a forced schedule fires at once. */
    public abstract void scheduleAlarms(Context context, AlarmManager alarmManager, PendingIntent alarmIntent, boolean forceSchedule);

    public abstract QueuedOperationResult onQueueTrigger(Context context, Map<String, String> extras);

    public abstract QueueManger getQueueManger(Context context);

    protected abstract BackOff getBackoff(Context context);

    /** The delay before the next retry, in milliseconds. */
    public long getSchedulingInterval(Context context) {
        return getBackoff(context).getBackoffInMs();
    }

    public void cancelBackOff(Context context) {
        getBackoff(context).reset();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The outcome of a queued task; success removes the task from its queue.
     */
    public static class QueuedOperationResult {
        private final boolean success;
        private final HttpHelper.Response response;

        public QueuedOperationResult(boolean success) {
            this(success, null);
        }

        public QueuedOperationResult(boolean success, HttpHelper.Response response) {
            this.success = success;
            this.response = response;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public String toString() {
            return "success " + success + ((response != null) ? ", response " + response : "");
        }
    }
}
