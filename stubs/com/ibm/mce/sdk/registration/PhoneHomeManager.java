// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.registration;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.util.HttpHelper;
import com.ibm.mce.sdk.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the MCE SDK's phone home: asks the server for this channel's registration and
 * keeps the registration id the server holds.
 */
class PhoneHomeManager {
    private static final String TAG = "PhoneHomeManager";
    private static final String LAST_PHONE_HOME = "lastPhoneHome";

    static void onAppStartup(Context context) {
        try {
            phoneHome(context, true);
        } catch (Exception e) {
            Logger.e(TAG, "Phone home failed", e);
        }
    }

    /**
     * Without force, nothing is sent until the phone home interval has passed since the last
     * answered call.
     */
    static void phoneHome(Context context, boolean force) throws IOException, JSONException {
        long now = System.currentTimeMillis();
        if (!force && now - Preferences.getLong(context, LAST_PHONE_HOME, 0L) < SdkPreferences.getPhoneHomeInterval(context)) {
            return;
        }
        HttpHelper.Response response = HttpHelper.sendJson(RegistrationPreferences.URL.getPhoneHomeUrl(context), "GET", null);
        Logger.d(TAG, "Phone home response: " + response);
        if (response.getHttpResponseCode() != HttpURLConnection.HTTP_OK) {
            return;
        }
        Preferences.setLong(context, LAST_PHONE_HOME, now);
        String registrationId = new JSONObject(response.getResponseMessage()).optString("registrationId", null);
        if (registrationId != null) {
            RegistrationPreferences.setServerRegistrationId(context, registrationId);
            RegistrationPreferences.setRegistrationId(context, registrationId);
        }
    }
}
