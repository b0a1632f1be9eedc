// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.location;

/**
 * Stand-in for the MCE SDK's location: a circle with an id, and the seconds spent in it that count
 * as dwelling.
 */
public interface LocationApi {

    String getId();

    double getLatitude();

    double getLongitude();

    /** In metres. */
    float getRadius();

    /** In seconds. */
    int getDwellTime();
}
