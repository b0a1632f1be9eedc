/*
 * I9000 variant whose calendar account and removable card path depend on the SDK level.
 */
package com.galravo.backup.AppLogic;

import android.os.Build;

import com.galravo.backup.utils.Utils;

public class Samsung_GT_I9070 extends Samsung_GT_I9000 {
    public Samsung_GT_I9070() {
        token = "GT_I9070";
        // SDK 16 and up gets type LOCAL and the My calendar name; SDK 14 to 15 sets only the type;
        // SDK 13 and below keeps the inherited values.
        if (Utils.toInt(Build.VERSION.SDK) > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            calendarAccountType = "LOCAL";
            calendarAccountName = "My calendar";
        } else if (Utils.toInt(Build.VERSION.SDK) > Build.VERSION_CODES.HONEYCOMB_MR2) {
            calendarAccountType = "LOCAL";
        }
    }

    @Override
    protected void setExternalRemovableSDPath() {
        // SDK 16 and up uses the fixed /storage/extSdCard/ mount; older releases use external_sd/
        // under the SD card path.
        externalRemovableSDPath = Utils.toInt(Build.VERSION.SDK) > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ?
                "/storage/extSdCard/" : getSdCardPath() + "external_sd/";
    }
}
