// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.beacons;

import android.content.Context;

import com.ibm.mce.sdk.util.Logger;

/**
 * Plain stand-in for the MCE SDK's beacon scanner watchdog, which is not rebuilt: the scanner's
 * own start and stop tasks are relied on.
 */
public class BeaconsVerifier {
    private static final String TAG = "BeaconsVerifier";

    public static void startVerifier(Context context) {
        Logger.d(TAG, "Bluetooth scanner started; no watchdog in this SDK stand-in");
    }
}
