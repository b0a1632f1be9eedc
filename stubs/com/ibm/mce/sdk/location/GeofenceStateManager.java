// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.location;

import android.content.Context;

import java.util.List;

/**
 * Stand-in for the MCE SDK's geofence state manager: changes the geofence states stored in
 * LocationPreferences.
 */
public class GeofenceStateManager {
    private static GeofenceStateManager instance;

    private final Context context;

    private GeofenceStateManager(Context context) {
        this.context = context;
    }

    public static synchronized GeofenceStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceStateManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void setGeofenceActive(String id, boolean active) {
        List<GeofenceState> states = LocationPreferences.getGeofenceStates(context);
        for (GeofenceState state : states) {
            if (state.getId().equals(id)) {
                state.setActive(active);
            }
        }
        LocationPreferences.setGeofenceStates(context, states);
    }
}
