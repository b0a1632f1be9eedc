// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.wi;

import android.app.job.JobParameters;
import android.content.Context;

import com.ibm.mce.sdk.alarm.BackOff;
import com.ibm.mce.sdk.job.MceJobService;
import com.ibm.mce.sdk.job.MceSdkOneTimeJob;
import com.ibm.mce.sdk.queue.QueueManger;
import com.ibm.mce.sdk.util.Logger;

import java.util.Map;

/**
 * Stand-in for the MCE SDK's queue job: runs the head task of a queue and tells the queue the
 * outcome, so that a success starts the next task and a failure retries this one. Unless a
 * subclass overrides them, the trigger, queue and backoff are the listener's.
 */
public abstract class QueueJob implements MceSdkOneTimeJob<Map<String, String>> {
    private static final String TAG = "QueueJob";

    protected abstract QueueAlarmListener getListener();

    public QueueAlarmListener.QueuedOperationResult onQueueTrigger(Context context, Map<String, String> extras) {
        return getListener().onQueueTrigger(context, extras);
    }

    public QueueManger getQueueManger(Context context) {
        return getListener().getQueueManger(context);
    }

    protected BackOff getBackoff(Context context) {
        return getListener().getBackoff(context);
    }

    @Override
    public boolean isThreaded() {
        return true;
    }

    @Override
    public long[] getBackoffPlan(Context context) {
        return getBackoff(context).getBackOffTimeInMin();
    }

    @Override
    public void endJob(MceJobService jobService, Map<String, String> data) {
    }

    /**
     * A trigger that throws counts as a failure.
     */
    @Override
    public boolean startJob(Context context, MceJobService jobService, Map<String, String> data, JobParameters params, String jobTag) {
        boolean success;
        try {
            QueueAlarmListener.QueuedOperationResult result = onQueueTrigger(context, data);
            Logger.d(TAG, jobTag + " result: " + result);
            success = result.isSuccess();
        } catch (Exception e) {
            Logger.e(TAG, jobTag + " failed", e);
            success = false;
        }
        if (success) {
            getQueueManger(context).success();
        } else {
            getQueueManger(context).failed();
        }
        jobService.reportJobFinished(params, data, this, jobTag, success, -1L, true);
        return false;
    }
}
