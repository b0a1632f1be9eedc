// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.location;

import android.content.Context;

import com.ibm.mce.sdk.location.cognitive.CustomLocation;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the MCE SDK's location store: looks locations up among the geofence states stored
 * in LocationPreferences. An id with the "custom_" prefix is a CustomLocation, returned under its
 * id without the prefix.
 */
public class LocationManager {
    private static final String CUSTOM_PREFIX = "custom_";

    public static List<LocationApi> getLocations(Context context, Set<String> ids) {
        List<LocationApi> locations = new LinkedList<LocationApi>();
        for (GeofenceState state : LocationPreferences.getGeofenceStates(context)) {
            String id = state.getId();
            if (!ids.contains(id)) {
                continue;
            }
            if (id.startsWith(CUSTOM_PREFIX)) {
                locations.add(new CustomLocation(id.substring(CUSTOM_PREFIX.length()), state.getLatitude(), state.getLongitude(),
                        state.getRadius(), state.getDwellTime()));
            } else {
                locations.add(new MceGeofence(id, state.getLatitude(), state.getLongitude(), state.getRadius(), state.getDwellTime()));
            }
        }
        return locations;
    }
}
