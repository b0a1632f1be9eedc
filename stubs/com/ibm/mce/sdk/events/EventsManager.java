// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.events;

import android.content.Context;

import com.ibm.mce.sdk.MceServerUrl;
import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.OperationResult;
import com.ibm.mce.sdk.api.event.Event;
import com.ibm.mce.sdk.api.registration.RegistrationDetails;
import com.ibm.mce.sdk.util.HttpHelper;
import com.ibm.mce.sdk.util.Logger;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Stand-in for the MCE SDK's events manager: posts events to the channel's events URL on the
 * server, and keeps events added for later until EventsTask sends them.
 */
public class EventsManager {
    private static final String TAG = "EventsManager";
    private static final String STORED_EVENTS = "storedEvents";
    private static final Object LOCK = new Object();

    public static OperationResult sendEvent(Context context, Event event) {
        try {
            return send(context, EventJson.toJSONArray(new Event[] {event}));
        } catch (JSONException e) {
            return new OperationResult(false, null, e.toString());
        }
    }

    /**
     * Stores the event; with sendNow the stored events are sent at once.
     */
    public static void addEvent(Context context, Event event, boolean sendNow) {
        synchronized (LOCK) {
            try {
                JSONArray stored = storedEvents(context);
                stored.put(EventJson.toJSONArray(new Event[] {event}).get(0));
                Preferences.setString(context, STORED_EVENTS, stored.toString());
            } catch (JSONException e) {
                Logger.e(TAG, "Failed to store event " + event, e);
            }
        }
        if (sendNow) {
            sendStoredEvents(context);
        }
    }

    /**
     * Sends the stored events; those sent are removed once the server accepts them.
     */
    public static void sendStoredEvents(Context context) {
        JSONArray stored;
        synchronized (LOCK) {
            stored = storedEvents(context);
        }
        if (stored.length() == 0) {
            return;
        }
        OperationResult result = send(context, stored);
        Logger.d(TAG, "Sent " + stored.length() + " stored events: " + result.isSuccess());
        if (result.isSuccess()) {
            synchronized (LOCK) {
                JSONArray now = storedEvents(context);
                JSONArray remaining = new JSONArray();
                for (int i = stored.length(); i < now.length(); i++) {
                    remaining.put(now.opt(i));
                }
                Preferences.setString(context, STORED_EVENTS, remaining.toString());
            }
        }
    }

    private static JSONArray storedEvents(Context context) {
        try {
            return new JSONArray(Preferences.getString(context, STORED_EVENTS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static OperationResult send(Context context, JSONArray events) {
        RegistrationDetails details = MceSdk.getRegistrationClient().getRegistrationDetails(context);
        String url = MceServerUrl.buildURL(MceServerUrl.getBaseUrl(), "3.0", "apps", MceSdk.getRegistrationClient().getAppKey(context),
                "users", details.getUserId(), "channels", details.getChannelId(), "events");
        try {
            HttpHelper.Response response = HttpHelper.postJson(url, events.toString());
            boolean success = response.getHttpResponseCode() / 100 == 2;
            return new OperationResult(success, response, success ? null : response.toString());
        } catch (IOException e) {
            return new OperationResult(false, null, e.toString());
        }
    }
}
