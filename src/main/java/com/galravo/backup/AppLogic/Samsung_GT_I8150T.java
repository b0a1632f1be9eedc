/*
 * I9000 variant that changes only the token and turns RTL text adjustment off.
 */
package com.galravo.backup.AppLogic;

public class Samsung_GT_I8150T extends Samsung_GT_I9000 {
    public Samsung_GT_I8150T() {
        token = "GT_WAVE";
        isToPerformRtlTextAdjustment = false;
    }
}
