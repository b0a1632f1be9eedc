// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.alarm;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;

/**
 * Stand-in for the MCE SDK's backoff: walks a plan of retry delays in minutes, one step per
 * failure, staying on the last step. The step is stored under the backoff's class name.
 */
public abstract class BackOff {
    private final Context context;

    public BackOff(Context context) {
        this.context = context;
    }

    public abstract long[] getBackOffTimeInMin();

    public abstract String getClassName();

    /** The delay of the current step, in milliseconds. */
    public long getBackoffInMs() {
        long[] plan = getBackOffTimeInMin();
        return plan[Math.min(getStep(), plan.length - 1)] * 60 * 1000L;
    }

    /** Moves to the next step, after a failure. */
    public void increase() {
        Preferences.setInt(context, key(), Math.min(getStep() + 1, getBackOffTimeInMin().length - 1));
    }

    /** Goes back to the first step, after a success. */
    public void reset() {
        Preferences.setInt(context, key(), 0);
    }

    private int getStep() {
        return Preferences.getInt(context, key(), 0);
    }

    private String key() {
        return "backOffStep_" + getClassName();
    }
}
