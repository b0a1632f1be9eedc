// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.location;

/**
 * Stand-in for the MCE SDK's geofence state, as LocationPreferences stores it.
 */
public class GeofenceState {
    private final String id;
    private final float latitude;
    private final float longitude;
    private final int radius;
    private final int dwellTime;
    private final boolean entered;
    private final boolean dwelled;
    private boolean active;

    public GeofenceState(String id, float latitude, float longitude, int radius, int dwellTime, boolean entered, boolean dwelled, boolean active) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.dwellTime = dwellTime;
        this.entered = entered;
        this.dwelled = dwelled;
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    public int getDwellTime() {
        return dwellTime;
    }

    public boolean isEntered() {
        return entered;
    }

    public boolean isDwelled() {
        return dwelled;
    }

    public boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }
}
