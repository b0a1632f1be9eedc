/*
 * I9000 variant that shares its token with the I8150T profile, turns RTL text adjustment off and
 * always reports itself as a tablet.
 */
package com.galravo.backup.AppLogic;

public class Samsung_GT_P7500 extends Samsung_GT_I9000 {
    public Samsung_GT_P7500() {
        token = "GT_WAVE";
        isToPerformRtlTextAdjustment = false;
    }

    @Override
    public boolean isTablet() {
        return true;
    }
}
