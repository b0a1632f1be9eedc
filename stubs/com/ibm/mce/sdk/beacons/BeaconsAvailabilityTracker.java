// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.beacons;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.util.Logger;

/**
 * Stand-in for the MCE SDK's beacon availability tracker: stores whether beacons can be scanned
 * and, when not, why.
 */
public enum BeaconsAvailabilityTracker {
    INSTANCE;

    private static final String TAG = "BeaconsAvailability";
    private static final String AVAILABLE = "beaconsAvailable";
    private static final String UNAVAILABLE_REASON = "beaconsUnavailableReason";

    public void updateAvailability(Context context, boolean available, String unavailableReason) {
        if (available != Preferences.getBoolean(context, AVAILABLE, false)) {
            Logger.d(TAG, "Beacons available: " + available + " (" + unavailableReason + ")");
        }
        Preferences.setBoolean(context, AVAILABLE, available);
        Preferences.setString(context, UNAVAILABLE_REASON, unavailableReason);
    }
}
