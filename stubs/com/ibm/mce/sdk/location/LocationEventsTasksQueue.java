// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.location;

import android.content.Context;

import com.ibm.mce.sdk.queue.QueueProvider;
import com.ibm.mce.sdk.queue.TasksQueueImpl;

/**
 * Stand-in for the MCE SDK's location events queue: the location events waiting to be sent.
 */
public class LocationEventsTasksQueue extends TasksQueueImpl {

    public LocationEventsTasksQueue(Context context) {
        super(context, QueueProvider.getUri(context, QueueProvider.LOCATION_EVENTS_QUEUE), QueueProvider.LOCATION_EVENTS_QUEUE);
    }
}
