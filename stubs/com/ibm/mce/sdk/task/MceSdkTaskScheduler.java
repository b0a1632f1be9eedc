// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.task;

import android.content.Context;

import com.ibm.mce.sdk.util.Logger;
import com.ibm.mce.sdk.wi.AlarmScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the MCE SDK's task scheduler: runs the SDK's tasks one at a time on a worker
 * thread of its own. A queued task that failed is retried by an alarm, after its listener's
 * backoff.
 */
public class MceSdkTaskScheduler {
    private static final String TAG = "MceSdkTaskScheduler";

    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "MceSdkWorker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final Map<String, ScheduledFuture<?>> REPEATING_TASKS = new HashMap<String, ScheduledFuture<?>>();

    /**
     * Starting a task again replaces its earlier schedule. With runNow the first run is at once,
     * otherwise after one interval. The extras are not used.
     */
    public static void startRepeatingTask(final Context context, final MceSdkRepeatingTask task, Map<String, String> extras, boolean runNow) {
        final String name = task.getClass().getName();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run(context);
                } catch (Throwable t) {
                    Logger.e(TAG, "Task " + name + " failed", t);
                }
            }
        };
        long interval = task.getInterval(context);
        synchronized (REPEATING_TASKS) {
            ScheduledFuture<?> previous = REPEATING_TASKS.remove(name);
            if (previous != null) {
                previous.cancel(false);
            }
            if (interval > 0) {
                REPEATING_TASKS.put(name, WORKER.scheduleWithFixedDelay(run, runNow ? 0 : interval, interval, TimeUnit.MILLISECONDS));
            } else {
                WORKER.execute(run);
            }
        }
    }

    /**
     * The task runs at once; runNow is not used.
     */
    public static void startOneTimeTask(Context context, MceSdkOneTimeTask task, Map<String, String> extras, boolean runNow) {
        run(context, task, extras);
    }

    /**
     * A queued task runs at once; one that failed is handed to its listener's alarm.
     */
    public static void startQueuedTask(Context context, MceSdkOneTimeTask task, Map<String, String> extras, boolean isFailed) {
        if (isFailed) {
            new AlarmScheduler(context).schedule(context, task.getListener(), extras);
        } else {
            run(context, task, extras);
        }
    }

    private static void run(final Context context, final MceSdkOneTimeTask task, final Map<String, String> extras) {
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run(context, extras);
                } catch (Throwable t) {
                    Logger.e(TAG, "Task " + task.getClass().getName() + " failed", t);
                }
            }
        });
    }
}
