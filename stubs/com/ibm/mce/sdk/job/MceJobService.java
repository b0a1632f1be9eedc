// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.job;

import android.app.job.JobParameters;

import com.ibm.mce.sdk.util.Logger;

/**
 * Stand-in for the MCE SDK's job service. Jobs run on the SDK's worker thread rather than through
 * JobScheduler, so this is a plain object (not an Android service), and the job parameters are
 * null.
 */
public class MceJobService {
    private static final String TAG = "MceJobService";

    /**
     * Ends the job. Retries are scheduled by the task queues, so the retry delay and the last flag
     * are only logged.
     */
    @SuppressWarnings("unchecked")
    public void reportJobFinished(JobParameters params, Object data, MceSdkOneTimeJob job, String jobTag, boolean success, long retryInMs, boolean finished) {
        Logger.d(TAG, "Job " + jobTag + " finished: success " + success + ", retry in " + retryInMs + " ms, finished " + finished);
        job.endJob(this, data);
    }
}
