// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.task;

import android.content.Context;

/**
 * Stand-in for the MCE SDK's repeating task (phone home, events): work that
 * MceSdkTaskScheduler runs every interval.
 */
public abstract class MceSdkRepeatingTask {

    /** The interval in milliseconds; zero or less runs the task once. */
    public abstract long getInterval(Context context);

    public abstract void run(Context context) throws Exception;
}
