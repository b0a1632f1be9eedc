// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.registration;

import android.content.Context;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.task.MceSdkRepeatingTask;

/**
 * Stand-in for the MCE SDK's phone home timer: phones home every phone home interval.
 */
public class PhoneHomeTask extends MceSdkRepeatingTask {
    private static final PhoneHomeTask INSTANCE = new PhoneHomeTask();

    public static PhoneHomeTask getInstance() {
        return INSTANCE;
    }

    @Override
    public long getInterval(Context context) {
        return SdkPreferences.getPhoneHomeInterval(context);
    }

    @Override
    public void run(Context context) throws Exception {
        PhoneHomeManager.phoneHome(context, false);
    }
}
