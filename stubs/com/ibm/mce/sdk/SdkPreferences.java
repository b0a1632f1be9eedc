// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk;

import android.content.Context;

import com.ibm.mce.sdk.api.MceSdkConfiguration;

/**
 * Stand-in for the MCE SDK's own settings. MceApplication.init stores the session and event
 * settings of the configuration here; intervals are in milliseconds.
 */
public class SdkPreferences extends Preferences {
    private static final String PHONE_HOME_INTERVAL = "phoneHomeInterval";
    private static final String SESSIONS_ENABLED = "sessionsEnabled";
    private static final String SESSION_TIMEOUT = "sessionTimeout";
    private static final String SESSION_SERVICE_ACTIVATED = "sessionServiceActivated";
    private static final String EVENTS_INTERVAL = "eventsInterval";

    private static final long DEFAULT_PHONE_HOME_INTERVAL = 24 * 60 * 60 * 1000L;
    private static final int DEFAULT_METRIC_TIME_INTERVAL = 300;

    public static void setConfiguration(Context context, MceSdkConfiguration config) {
        setBoolean(context, SESSIONS_ENABLED, config.isSessionsEnabled());
        setInt(context, SESSION_TIMEOUT, config.getSessionTimeout());
        // The metric time interval is given in seconds.
        setLong(context, EVENTS_INTERVAL, config.getMetricTimeInterval() * 1000L);
    }

    public static long getPhoneHomeInterval(Context context) {
        return getLong(context, PHONE_HOME_INTERVAL, DEFAULT_PHONE_HOME_INTERVAL);
    }

    public static boolean isSessionTrackingEnabled(Context context) {
        return getBoolean(context, SESSIONS_ENABLED, false);
    }

    /**
     * The session service ends a session after the configured timeout, so it runs only when that
     * timeout is set.
     */
    public static boolean isSessionServiceEnabled(Context context) {
        return getInt(context, SESSION_TIMEOUT, 0) > 0;
    }

    public static void setSessionServiceActivated(Context context, boolean activated) {
        setBoolean(context, SESSION_SERVICE_ACTIVATED, activated);
    }

    public static long getEventsInterval(Context context) {
        return getLong(context, EVENTS_INTERVAL, DEFAULT_METRIC_TIME_INTERVAL * 1000L);
    }
}
