// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.location;

import android.app.job.JobParameters;
import android.content.Context;

import com.ibm.mce.sdk.job.MceJobService;
import com.ibm.mce.sdk.job.MceSdkOneTimeJob;
import com.ibm.mce.sdk.util.Logger;

/**
 * Plain stand-in for the MCE SDK's location retrieval, which is not rebuilt: searching the server
 * for locations near the device is the SDK's location engine. Tracking ends the location job at
 * once.
 */
public class LocationRetrieveService {
    private static final String TAG = "LocationRetrieveService";

    public static LocationUpdateReceiver getLocationUpdateReceiver(Context context) {
        return new LocationUpdateReceiver();
    }

    public static class LocationUpdateReceiver {
        private MceJobService jobService;
        private JobParameters params;
        private String jobTag;
        private MceSdkOneTimeJob job;

        public void setMceJobService(MceJobService jobService, JobParameters params, String jobTag, MceSdkOneTimeJob job) {
            this.jobService = jobService;
            this.params = params;
            this.jobTag = jobTag;
            this.job = job;
        }

        public void startLocationTracking() {
            Logger.d(TAG, "Location search is not part of this SDK stand-in; ending " + jobTag);
            jobService.reportJobFinished(params, null, job, jobTag, true, -1L, true);
        }
    }
}
