// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.events;

import android.content.Context;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.task.MceSdkRepeatingTask;

/**
 * Stand-in for the MCE SDK's events timer: sends the stored events every events interval.
 */
public class EventsTask extends MceSdkRepeatingTask {
    private static final EventsTask INSTANCE = new EventsTask();

    public static EventsTask getInstance() {
        return INSTANCE;
    }

    @Override
    public long getInterval(Context context) {
        return SdkPreferences.getEventsInterval(context);
    }

    @Override
    public void run(Context context) {
        EventsManager.sendStoredEvents(context);
    }
}
