// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.job;

import android.app.job.JobParameters;
import android.content.Context;

/**
 * Stand-in for the MCE SDK's one-time job, run by MceSdkOneTimeTask on the SDK's worker thread.
 * startJob returns true when the job reports its end later through MceJobService.
 */
public interface MceSdkOneTimeJob<T> {

    boolean isThreaded();

    /** Minutes to wait before each retry, or null for no retries. */
    long[] getBackoffPlan(Context context);

    void endJob(MceJobService jobService, T data);

    boolean startJob(Context context, MceJobService jobService, T data, JobParameters params, String jobTag);
}
