// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.registration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.ibm.mce.sdk.alarm.BackOff;
import com.ibm.mce.sdk.queue.QueueManger;
import com.ibm.mce.sdk.wi.QueueAlarmListener;
import com.ibm.mce.sdk.wi.QueueJob;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the MCE SDK's registration service: queues the registration steps and runs each
 * one, retrying a failed step under a backoff.
 */
public class RegistrationIntentService extends QueueAlarmListener {

    public enum RegistrationType {
        SDK_REGISTRATION,
        ZEBRA_REGISTRATION,
        DELIVERY_CHANNEL_REGISTRATION,
        DELIVERY_CHANNEL_REGISTRATION_UPDATE
    }

    private static final String TYPE_KEY = "registrationType";

    public RegistrationIntentService() {
        super(RegistrationIntentService.class.getName());
    }

    public static void addToQueue(Context context, RegistrationType type) {
        Map<String, String> extras = new HashMap<String, String>();
        extras.put(TYPE_KEY, type.name());
        new RegistrationQueueManger(context).add(new RegistrationIntentService(), extras);
    }

    @Override
    public QueuedOperationResult onQueueTrigger(Context context, Map<String, String> extras) {
        switch (RegistrationType.valueOf(extras.get(TYPE_KEY))) {
            case SDK_REGISTRATION:
                RegistrationManager.init(context);
                return new QueuedOperationResult(RegistrationManager.register(context).isSuccess());
            case ZEBRA_REGISTRATION:
                return new QueuedOperationResult(RegistrationManager.verifyZebra(context).isSuccess());
            case DELIVERY_CHANNEL_REGISTRATION:
                return new QueuedOperationResult(DeliveryChannel.register(context));
            default:
                return new QueuedOperationResult(DeliveryChannel.reRegister(context));
        }
    }

    @Override
    public void scheduleAlarms(Context context, AlarmManager alarmManager, PendingIntent alarmIntent, boolean forceSchedule) {
        long interval = forceSchedule ? 0 : getSchedulingInterval(context);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, alarmIntent);
    }

    @Override
    public QueueManger getQueueManger(Context context) {
        return new RegistrationQueueManger(context);
    }

    @Override
    protected BackOff getBackoff(Context context) {
        return new BackOff(context) {
            @Override
            public long[] getBackOffTimeInMin() {
                return new long[] {1, 5, 15, 60};
            }

            @Override
            public String getClassName() {
                return "RegistrationBackOff";
            }
        };
    }

    @Override
    public Class getJobClass(Context context) {
        return Job.class;
    }

    /**
     * The job that runs the head of the registration queue.
     */
    public static class Job extends QueueJob {
        @Override
        protected QueueAlarmListener getListener() {
            return new RegistrationIntentService();
        }
    }
}
