// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.session;

import android.content.Context;

import com.ibm.mce.sdk.api.attribute.Attribute;
import com.ibm.mce.sdk.api.event.Event;
import com.ibm.mce.sdk.events.EventsManager;
import com.ibm.mce.sdk.task.MceSdkOneTimeTask;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

/**
 * Plain stand-in for the MCE SDK's session tracking, which is not rebuilt: it records one
 * session start event, which the events timer sends.
 */
public class SessionTrackingTask extends MceSdkOneTimeTask {
    private static final SessionTrackingTask INSTANCE = new SessionTrackingTask();

    private SessionTrackingTask() {
        super(null, null);
    }

    public static SessionTrackingTask getInstance() {
        return INSTANCE;
    }

    @Override
    public void run(Context context, Map<String, String> extras) {
        EventsManager.addEvent(context, new Event("session", "sessionStarted", new Date(), new LinkedList<Attribute>(), null, null), false);
    }
}
