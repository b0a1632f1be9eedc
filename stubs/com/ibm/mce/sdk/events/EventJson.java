// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.events;

import com.ibm.mce.sdk.api.event.Event;
import com.ibm.mce.sdk.util.AttributesUtil;
import com.ibm.mce.sdk.util.Iso8601;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the MCE SDK's event serializer: events as the JSON array the server takes.
 */
public class EventJson {

    public static JSONArray toJSONArray(Event[] events) throws JSONException {
        JSONArray array = new JSONArray();
        for (Event event : events) {
            JSONObject json = new JSONObject();
            json.put("type", event.getType());
            json.put("name", event.getName());
            json.put("timestamp", Iso8601.toString(event.getTimestamp()));
            json.put("attributes", AttributesUtil.createJSONAttributesArray(event.getAttributes()));
            json.put("attribution", event.getAttribution());
            json.put("mailingId", event.getMailingId());
            array.put(json);
        }
        return array;
    }
}
