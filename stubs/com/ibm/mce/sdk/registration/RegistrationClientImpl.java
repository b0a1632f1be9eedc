// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.registration;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ibm.mce.sdk.api.registration.RegistrationClient;
import com.ibm.mce.sdk.api.registration.RegistrationDetails;

/**
 * Stand-in for the MCE SDK's registration client: reads and writes the registration state kept in
 * RegistrationPreferences.
 */
public class RegistrationClientImpl implements RegistrationClient {

    /**
     * Records the app version code under which the SDK registered.
     */
    public static void setRegisteredVersion(Context context) {
        RegistrationPreferences.setRegisteredVersion(context, getAppVersion(context));
    }

    static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
            throw new IllegalStateException(e);
        }
    }

    @Override
    public RegistrationDetails getRegistrationDetails(Context context) {
        return new RegistrationDetails(RegistrationPreferences.getUserId(context), RegistrationPreferences.getChannelId(context));
    }

    @Override
    public String getAppKey(Context context) {
        return RegistrationPreferences.getAppKey(context);
    }

    /**
     * A stored key that differs from the new one is kept as the old key, so the next registration
     * update goes to the old key's URL and reports the change.
     */
    public void setAppKey(Context context, String appKey) {
        String storedAppKey = RegistrationPreferences.getAppKey(context);
        if (storedAppKey.length() > 0 && !storedAppKey.equals(appKey)) {
            RegistrationPreferences.setOldAppKey(context, storedAppKey);
        }
        RegistrationPreferences.setAppKey(context, appKey);
    }

    @Override
    public String getSenderId(Context context) {
        return RegistrationPreferences.getSenderId(context);
    }

    public void setSenderId(Context context, String senderId) {
        RegistrationPreferences.setSenderId(context, senderId);
    }

    public void setRegisteredSdkVer(Context context, String sdkVersion) {
        RegistrationPreferences.setRegisteredSdkVer(context, sdkVersion);
    }

    public String getStoredRegistrationId(Context context) {
        return RegistrationPreferences.getRegistrationId(context);
    }

    public int getApplicationVersionNumber(Context context) {
        return RegistrationPreferences.getApplicationVersionNumber(context);
    }
}
