// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.location;

import android.location.Location;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the MCE SDK's location helper: a reference area to and from JSON.
 */
public class LocationUtil {

    public static JSONObject refAreaToJSON(LocationPreferences.ReferenceArea refArea) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("location", locationToJSON(refArea.getLocation()));
        json.put("realLocation", locationToJSON(refArea.getRealLocation()));
        json.put("radius", refArea.getRadius());
        if (refArea.getLastSynched() != null) {
            json.put("lastSynched", refArea.getLastSynched().getTime());
        }
        return json;
    }

    public static LocationPreferences.ReferenceArea refAreaFromJSON(JSONObject json) throws JSONException {
        return new LocationPreferences.ReferenceArea(locationFromJSON(json.optJSONObject("location")),
                locationFromJSON(json.optJSONObject("realLocation")), json.getInt("radius"),
                json.has("lastSynched") ? new Date(json.getLong("lastSynched")) : null);
    }

    private static JSONObject locationToJSON(Location location) throws JSONException {
        if (location == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("provider", location.getProvider());
        json.put("latitude", location.getLatitude());
        json.put("longitude", location.getLongitude());
        return json;
    }

    private static Location locationFromJSON(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        Location location = new Location(json.optString("provider"));
        location.setLatitude(json.getDouble("latitude"));
        location.setLongitude(json.getDouble("longitude"));
        return location;
    }
}
