// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.beacons;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.ibm.mce.sdk.util.Logger;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Plain stand-in for the MCE SDK's iBeacon detector, which is not rebuilt: it picks the iBeacon
 * frames with the configured UUID out of each scan and logs their major and minor numbers at the
 * scan's end. No beacon events are sent.
 */
public class IBeaconDetector implements MceBluetoothScanner.BluetoothScannerListener {
    private static final String TAG = "IBeaconDetector";

    private final Context context;
    private final Set<String> beaconsInScan = new HashSet<String>();

    public IBeaconDetector(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public synchronized void onScanStart() {
        beaconsInScan.clear();
    }

    @Override
    public synchronized void onNewScanData(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String uuid = IBeaconsPreferences.getBeaconsUUID(context);
        // An iBeacon frame is Apple's company id 0x004C, type 0x02, length 0x15, then the UUID
        // (16 bytes), major (2) and minor (2).
        for (int i = 0; uuid != null && scanRecord != null && i + 25 <= scanRecord.length; i++) {
            if (scanRecord[i] == 0x4C && scanRecord[i + 1] == 0x00 && scanRecord[i + 2] == 0x02 && scanRecord[i + 3] == 0x15) {
                StringBuilder hex = new StringBuilder();
                for (int j = i + 4; j < i + 20; j++) {
                    hex.append(String.format(Locale.US, "%02x", scanRecord[j]));
                }
                hex.insert(20, '-').insert(16, '-').insert(12, '-').insert(8, '-');
                if (hex.toString().equalsIgnoreCase(uuid)) {
                    int major = ((scanRecord[i + 20] & 0xFF) << 8) | (scanRecord[i + 21] & 0xFF);
                    int minor = ((scanRecord[i + 22] & 0xFF) << 8) | (scanRecord[i + 23] & 0xFF);
                    beaconsInScan.add(major + ":" + minor);
                }
                return;
            }
        }
    }

    @Override
    public synchronized void onScanEnd(boolean forced) {
        Logger.d(TAG, "iBeacons (major:minor) seen in the scan: " + beaconsInScan);
    }
}
