// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.task;

import android.content.Context;

import com.ibm.mce.sdk.job.MceJobService;
import com.ibm.mce.sdk.job.MceSdkOneTimeJob;
import com.ibm.mce.sdk.wi.QueueAlarmListener;

import java.util.Map;

/**
 * Stand-in for the MCE SDK's one-time task: a job to run once with the given extras, and the
 * queue listener that schedules its retries.
 */
public class MceSdkOneTimeTask {
    private final QueueAlarmListener listener;
    private final MceSdkOneTimeJob job;

    public MceSdkOneTimeTask(QueueAlarmListener listener, MceSdkOneTimeJob job) {
        this.listener = listener;
        this.job = job;
    }

    QueueAlarmListener getListener() {
        return listener;
    }

    @SuppressWarnings("unchecked")
    public void run(Context context, Map<String, String> extras) {
        job.startJob(context, new MceJobService(), extras, null, job.getClass().getName());
    }
}
