/*
 * Samsung GT profile that changes only the token and turns RTL text adjustment off.
 */
package com.galravo.backup.AppLogic;

public class Samsung_GT_S5570 extends Samsung_GT {
    public Samsung_GT_S5570() {
        token = "GT_S5570";
        isToPerformRtlTextAdjustment = false;
    }
}
