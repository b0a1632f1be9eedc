/*
 * Inherits the whole I9300 profile, changing only the token.
 */
package com.galravo.backup.AppLogic;

public class Samsung_GT_I9500 extends Samsung_GT_I9300 {
    public Samsung_GT_I9500() {
        token = "GT_I9500";
    }
}
