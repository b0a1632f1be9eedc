// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.registration;

import android.content.Context;

import com.ibm.mce.sdk.queue.QueueManger;
import com.ibm.mce.sdk.queue.QueueProvider;
import com.ibm.mce.sdk.queue.TasksQueueImpl;

/**
 * Stand-in for the MCE SDK's registration queue: the tasks that RegistrationIntentService queues,
 * run one at a time.
 */
public class RegistrationQueueManger extends QueueManger {

    public RegistrationQueueManger(Context context) {
        super(context, new TasksQueueImpl(context, QueueProvider.getUri(context, QueueProvider.REGISTRATION_QUEUE),
                QueueProvider.REGISTRATION_QUEUE) {});
    }
}
