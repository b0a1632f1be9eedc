/*
 * I9000 variant with SDK-dependent calendar account and removable path, as in the I9070 profile.
 * It also overrides RTL text adjustment and disables keep-alive in files on newer releases.
 */
package com.galravo.backup.AppLogic;

import android.os.Build;

import com.galravo.backup.network.NetSettings;
import com.galravo.backup.utils.Utils;

public class Samsung_GT_I9100 extends Samsung_GT_I9000 {
    public Samsung_GT_I9100() {
        token = "GT_I9100";
        if (Utils.toInt(Build.VERSION.SDK) > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            calendarAccountType = "LOCAL";
            calendarAccountName = "My calendar";
        } else if (Utils.toInt(Build.VERSION.SDK) > Build.VERSION_CODES.HONEYCOMB_MR2) {
            calendarAccountType = "LOCAL";
        }
    }

    @Override
    public boolean isToPerformRtlTextAdjustment() {
        // From SDK 14 on this is always true. On older releases it follows the
        // isToPerformRtlTextAdjustment field, except that the single NetSettings profile compared
        // here forces false.
        return ((NetSettings.profile != NetSettings.ProfileName.PELE) ? isToPerformRtlTextAdjustment : false)
                || Utils.toInt(Build.VERSION.SDK) > Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    @Override
    protected void setExternalRemovableSDPath() {
        externalRemovableSDPath = Utils.toInt(Build.VERSION.SDK) > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ?
                "/storage/extSdCard/" : getSdCardPath() + "external_sd/";
    }

    @Override
    public boolean isToUseKeepAliveInFiles() {
        // Off from SDK 16 on; SDK 15 and below keeps the inherited answer.
        return (Utils.toInt(Build.VERSION.SDK) <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) ?
                super.isToUseKeepAliveInFiles() : false;
    }

}
