// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.zebra;

import android.content.Context;

/**
 * Plain stand-in for the MCE SDK's Zebra MPact support. RegistrationManager calls it only when the
 * Zebra MPact client library loads, and that library is not part of this app, so there is no
 * Zebra client id to update.
 */
public class ZebraManager {

    public static boolean updateZebraClientId(Context context) {
        return false;
    }

    public static boolean shouldUpdateZebraClientId(Context context) {
        return false;
    }
}
