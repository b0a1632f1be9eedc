/*
 * No-op tracker: every send and activity callback does nothing. getInstance keeps one lazily
 * created instance that holds the first Context passed in.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

import android.app.Activity;
import android.content.Context;

class MockTracker implements ITracker {

    private final Context mContext;
    private static MockTracker instance;

    private MockTracker(Context context){
        mContext = context;
    }

    /**
     * Later calls ignore their Context argument and return the first instance.
     */
    public static MockTracker getInstance(Context context) {
        if (instance == null) {
            instance = new MockTracker(context);
        }
        return instance;
    }


    @Override
    public void send(IEvent event) {
        /* do nothing */
    }

    @Override
    public void send(EventsMap map) {
        /* do nothing */
    }

    @Override
    public void activityStart(Activity activity) {
        /* do nothing */
    }

    @Override
    public void activityStop(Activity activity) {
        /* do nothing */
    }
}
