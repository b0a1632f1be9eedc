/*
 * Runs one location retrieval as a one-time job. When locations are enabled in
 * LocationPreferences, it hands the job's service, parameters and tag to the shared location
 * update receiver and starts tracking. Otherwise it reports the job finished at once. startJob
 * returns true on both paths.
 */
package com.ibm.mce.sdk.location;

import android.app.job.JobParameters;
import android.content.Context;

import com.ibm.mce.sdk.job.MceJobService;
import com.ibm.mce.sdk.job.MceSdkOneTimeJob;
import com.ibm.mce.sdk.util.Logger;

/**
 * Job that starts location tracking and waits for location updates.
 */
public class LocationRetrieveJob implements MceSdkOneTimeJob<Object> {
	
	@SuppressWarnings("javadoc")
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n© Copyright Example Corp. 2018, " +
			"${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	
	private static final String TAG = "LocationRetrieveJob";

	@Override
	public boolean isThreaded() {
		return false;
	}

	@Override
	public long[] getBackoffPlan(Context context) {
		return null;
	}

	@Override
	public void endJob(MceJobService jobService, Object data) {
	}

	@Override
	public boolean startJob(Context context, MceJobService jobService, Object data, JobParameters params, String jobTag) {

		if(LocationPreferences.isEnableLocations(context)) {
			// The receiver comes from LocationRetrieveService, so each run of this job works with
			// the receiver that service hands out.
			LocationRetrieveService.LocationUpdateReceiver locReceiver = LocationRetrieveService.getLocationUpdateReceiver(context);
			// The job details are set before tracking starts, so the receiver already holds them
			// when updates arrive.
			locReceiver.setMceJobService(jobService, params, jobTag, this);
			Logger.v(TAG, "Location retrieval job started - starting location updates");
			locReceiver.startLocationTracking();
			return true; // async

		}else{
			Logger.d(TAG, "locations are disabled, quiting job");
			// The job is reported finished right away, before startJob returns.
			jobService.reportJobFinished(params, data, this, jobTag, true, -1L, true);
			return true; // finished already
		}
	}

}
