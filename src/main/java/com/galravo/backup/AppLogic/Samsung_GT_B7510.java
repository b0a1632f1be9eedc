/*
 * Samsung GT variant that keeps every parent setting except its own token and a fixed landscape
 * screen orientation.
 */
package com.galravo.backup.AppLogic;

import android.content.pm.ActivityInfo;

public class Samsung_GT_B7510 extends Samsung_GT {
    public Samsung_GT_B7510() {
        token = "GT_B7510B";
        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
}
