// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.location;

/**
 * Stand-in for the MCE SDK's geofence location.
 */
public class MceGeofence implements LocationApi {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int dwellTime;

    public MceGeofence(String id, double latitude, double longitude, float radius, int dwellTime) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.dwellTime = dwellTime;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public float getRadius() {
        return radius;
    }

    @Override
    public int getDwellTime() {
        return dwellTime;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + id + ", " + latitude + ", " + longitude + ", " + radius + " m}";
    }
}
