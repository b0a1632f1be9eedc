// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.beacons;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.api.MceSdkConfiguration;
import com.ibm.mce.sdk.location.LocationPreferences;

/**
 * Stand-in for the MCE SDK's iBeacon settings, stored from the configuration by
 * MceApplication.init. Scan durations and intervals are kept in milliseconds.
 */
public class IBeaconsPreferences extends Preferences {
    private static final String UUID = "beaconsUuid";
    private static final String FOREGROUND_SCAN_DURATION = "beaconsForegroundScanDuration";
    private static final String FOREGROUND_SCAN_INTERVAL = "beaconsForegroundScanInterval";
    private static final String BACKGROUND_SCAN_DURATION = "beaconsBackgroundScanDuration";
    private static final String BACKGROUND_SCAN_INTERVAL = "beaconsBackgroundScanInterval";

    /**
     * The configuration gives seconds.
     */
    public static void setConfiguration(Context context, MceSdkConfiguration.IBeaconConfiguration config) {
        setString(context, UUID, config.getUuid());
        setLong(context, FOREGROUND_SCAN_DURATION, config.getBeaconForegroundScanDuration() * 1000L);
        setLong(context, FOREGROUND_SCAN_INTERVAL, config.getBeaconForegroundScanInterval() * 1000L);
        setLong(context, BACKGROUND_SCAN_DURATION, config.getBeaconBackgroundScanDuration() * 1000L);
        setLong(context, BACKGROUND_SCAN_INTERVAL, config.getBeaconBackgroundScanInterval() * 1000L);
    }

    /**
     * Scanning needs locations enabled and a beacon UUID to look for.
     */
    public static boolean isBluetoothScannerEnabled(Context context) {
        return LocationPreferences.isEnableLocations(context) && getBeaconsUUID(context) != null;
    }

    public static String getBeaconsUUID(Context context) {
        return getString(context, UUID, null);
    }

    public static long getBluetoothForegroundScanDuration(Context context) {
        return getLong(context, FOREGROUND_SCAN_DURATION, 5000L);
    }

    public static long getBluetoothForegroundScanInterval(Context context) {
        return getLong(context, FOREGROUND_SCAN_INTERVAL, 30000L);
    }

    public static long getBluetoothBackgroundScanDuration(Context context) {
        return getLong(context, BACKGROUND_SCAN_DURATION, 30000L);
    }

    public static long getBluetoothBackgroundScanInterval(Context context) {
        return getLong(context, BACKGROUND_SCAN_INTERVAL, 300000L);
    }
}
