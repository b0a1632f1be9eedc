/*
 * Samsung GT profile that changes only the token and turns RTL text adjustment off.
 */
package com.galravo.backup.AppLogic;

public class Samsung_GT_S5660 extends Samsung_GT {
    public Samsung_GT_S5660() {
        token = "Samsung GIO";
        isToPerformRtlTextAdjustment = false;
    }
}
