/*
 * I9000 variant whose RTL text adjustment depends only on the active NetSettings profile.
 */
package com.galravo.backup.AppLogic;

import com.galravo.backup.network.NetSettings;

public class Samsung_GT_N7000 extends Samsung_GT_I9000 {
    public Samsung_GT_N7000() {
        token = "GT_N7000";
    }

    @Override
    public boolean isToPerformRtlTextAdjustment() {
        // False for either of the two profiles compared here and true for all others; the
        // isToPerformRtlTextAdjustment field is not consulted.
        return NetSettings.profile != NetSettings.ProfileName.CELLCOM && NetSettings.profile != NetSettings.ProfileName.PELE;
    }
}
