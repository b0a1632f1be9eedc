// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.location;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.ibm.mce.sdk.util.Logger;

/**
 * Stand-in for the MCE SDK's geofence service: Play services' location API starts it on a
 * geofence transition, and it sends an enter, exit or dwell location event for each geofence.
 */
public class GeofenceIntentService extends IntentService {
    private static final String TAG = "GeofenceIntentService";
    private static final String CUSTOM_PREFIX = "custom_";

    public GeofenceIntentService() {
        super("GeofenceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            Logger.e(TAG, "Geofence event error: " + ((event != null) ? event.getErrorCode() : "no event"));
            return;
        }
        String name;
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                name = LocationEventsIntentService.LOCATION_ENTER_EVENT_NAME;
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                name = LocationEventsIntentService.LOCATION_EXIT_EVENT_NAME;
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                name = LocationEventsIntentService.LOCATION_DWELL_EVENT_NAME;
                break;
            default:
                return;
        }
        for (Geofence geofence : event.getTriggeringGeofences()) {
            String id = geofence.getRequestId();
            if (id.startsWith(CUSTOM_PREFIX)) {
                LocationEventsIntentService.sendLocationEvent(this, LocationEventsIntentService.CUSTOM_LOCATION_EVENT_TYPE,
                        id.substring(CUSTOM_PREFIX.length()), name);
            } else {
                LocationEventsIntentService.sendLocationEvent(this, LocationEventsIntentService.GEOFENCE_EVENT_TYPE, id, name);
            }
        }
    }
}
