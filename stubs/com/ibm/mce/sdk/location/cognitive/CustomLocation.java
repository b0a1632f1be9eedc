// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.location.cognitive;

import com.ibm.mce.sdk.location.MceGeofence;

/**
 * Stand-in for the MCE SDK's custom location: a geofence whose ids carry the "custom_" prefix in
 * the geofence service and in the stored states.
 */
public class CustomLocation extends MceGeofence {

    public CustomLocation(String id, double latitude, double longitude, float radius, int dwellTime) {
        super(id, latitude, longitude, radius, dwellTime);
    }
}
