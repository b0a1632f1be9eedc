// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.beacons;

import android.content.Context;
import android.content.Intent;

import com.ibm.mce.sdk.util.Logger;

/**
 * Plain stand-in for the MCE SDK's scan job (API 21 and later), which is not rebuilt: it starts
 * the tree's MceBluetoothScanner service, whose scans already use the API 21 scanner, once per
 * process, with an IBeaconDetector listening.
 */
public class MceBluetoothScanJob {
    private static final String TAG = "MceBluetoothScanJob";
    private static boolean started = false;

    public static synchronized void initBluetoothScanning(Context context) {
        if (started || !IBeaconsPreferences.isBluetoothScannerEnabled(context)) {
            return;
        }
        MceBluetoothScanner.addScannerListener(new IBeaconDetector(context));
        try {
            context.startService(new Intent(context, MceBluetoothScanner.class));
            started = true;
        } catch (Exception e) {
            Logger.e(TAG, "Failed to start the bluetooth scanner", e);
        }
    }
}
