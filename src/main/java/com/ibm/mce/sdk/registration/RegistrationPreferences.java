/*
 * Stores the registration state under fixed keys through the inherited Preferences string, int and
 * boolean accessors, each getter supplying its own default when the key is unset. Ids that callers
 * test with length() default to an empty string, while channel id, user id and old app key default
 * to null, so each check must match its getter's default. setRegistrationId keeps the replaced id
 * under a second key whenever the value changes, which setRegistrationAttributes later falls back
 * to. The nested RegistrationUrl, exposed as the shared URL instance, assembles the versioned
 * server paths from these stored values.
 */
package com.ibm.mce.sdk.registration;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.ibm.mce.sdk.MceServerUrl;
import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.registration.RegistrationDetails;
import com.ibm.mce.sdk.util.Logger;

class RegistrationPreferences extends Preferences {
    private static final String TAG = RegistrationPreferences.class.getSimpleName();

    // Device attribute keys
    static final String DEVICE_ATTRIBUTE_APPLICATION_VERSION = "applicationVersion";
    static final String DEVICE_ATTRIBUTE_DEVICE_MODEL = "deviceModel";
    static final String DEVICE_ATTRIBUTE_LOCALE = "locale";
    static final String DEVICE_ATTRIBUTE_OS_VERSION = "osVersion";
    static final String DEVICE_ATTRIBUTE_SDK_VERSION = "sdkVersion";
    static final String DEVICE_ATTRIBUTE_CARRIER = "carrier";

    // Parameter key used in building the JSON messages for back end communication
    static final String PARAM_APPKEY = "appKey";

    private static final String APP_KEY = "APP_KEY";
    private static final String SENDER_ID = "SENDER_ID";
    /**
     * The stored key keeps this exact spelling; renaming it would make values already saved under
     * it unreadable.
     */
    private static final String REGISTERATION_ID = "REGISTERATION_ID";
    private static final String OLD_REGISTRATION_ID = "OLD_REGISTRATION_ID";
    private static final String SERVER_DELIVERY_CHANNEL_REGISTERED = "SERVER_DELIVERY_CHANNEL_REGISTERED";
    private static final String LAST_UPDATED_OS_VER = "lastUpdatedOSVer";
    private static final String LAST_UPDATED_SDK_VER = "lastUpdatedSDKVer";
    private static final String REGISTERED_VERSION = "registeredVersion";
    private static final String REGISTERED_SDK_VER = "registeredSdkVer";

    private static final String SERVER_REGISTRATION_ID = "SERVER_REGISTRATION_ID";
    private static String OLD_APP_KEY = "oldAppKey";
    private static final String CHANNEL_ID = "channelId";
    private static final String USER_ID = "userId";
    private static final String APPLICATION_VERSION_NUMBER = "applicationVersionNumber";

    private static final String DELIVERY_CHANNEL_IMPL = "deliveryChannelImpl";
    private static final String DELIVERY_CHANNEL_ENABLED = "deliveryChannelEnabled";

    private static final String INVALIDATE_EXISTING_USER = "invalidateExistingUser";
    private static final String AUTO_REINITIALIZE = "autoReinitialize";
    private static final String GDPR = "gdpr";
    private static final String SDK_STOPPED = "sdkStopped";

    private static final String SDK_INITIATED = "sdkInitiated";

    static void setSenderId(Context context, String senderKey) {
        setString(context, SENDER_ID, senderKey);
    }

    static String getSenderId(Context context) {
        return getString(context, SENDER_ID, "");
    }

    static void setAppKey(Context context, String appKey) {
        setString(context, APP_KEY, appKey);
    }

    static String getAppKey(Context context) {
        // Defaults to an empty string, so URLs built before an app key is set get an empty
        // segment.
        return getString(context, APP_KEY, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        // Writes only when the value changes. A non-null id that differs from the stored one
        // replaces it and moves the previous id into OLD_REGISTRATION_ID. A null id while a
        // non-empty one is stored clears it the same way. An equal id, or null while none is
        // stored, changes nothing. Example: stored "r1", set "r2" gives current "r2" and old "r1".
        String oldRegistrationId = getRegistrationId(context);

        /** If both ids are the same, then no need to proceed as the registration id did not change **/
        if ((registrationId != null && !oldRegistrationId.equals(registrationId)) || registrationId == null
                && oldRegistrationId.length() != 0) {
            setString(context, REGISTERATION_ID, registrationId);
            setString(context, OLD_REGISTRATION_ID, oldRegistrationId);
            Logger.writeToProfile("registrationId", registrationId);
            Logger.writeToProfile("previousRegistrationId", oldRegistrationId);

            Logger.d(TAG, "Setting registration id to " + registrationId + " (old registration id: " + oldRegistrationId + ")");
        }
    }

    static String getRegistrationId(Context context) {
        return getString(context, REGISTERATION_ID, "");
    }

    static String getOldRegistrationId(Context context) {
        // Empty-string default; setRegistrationAttributes falls back to this id when the current
        // one is empty.
        return getString(context, OLD_REGISTRATION_ID, "");
    }

    static void setServerDeliveryChannelRegistered(Context context, boolean serverDeliveryChannelRegistered) {
        setBoolean(context, SERVER_DELIVERY_CHANNEL_REGISTERED, serverDeliveryChannelRegistered);
    }

    static boolean isServerDeliveryChannelRegistered(Context context) {
        return getBoolean(context, SERVER_DELIVERY_CHANNEL_REGISTERED, false);
    }

    static void setServerRegistrationId(Context context, String serverRegistrationId) {
        setString(context, SERVER_REGISTRATION_ID, serverRegistrationId);

        Logger.writeToProfile("serverRegistrationId", serverRegistrationId);
    }

    static String getServerRegistrationId(Context context) {
        return getString(context, SERVER_REGISTRATION_ID, "");
    }

    static String getDeviceId(Context context) {
        // Not stored: the value is read from Settings.Secure ANDROID_ID on each call and sent as
        // installId.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static void setOldAppKey(Context context, String oldAppKey) {
        setString(context, OLD_APP_KEY, oldAppKey);
    }

    static String getOldAppKey(Context context) {
        // A null default; updateRegistration treats null here together with an empty registration
        // id as a reason to phone home first.
        return getString(context, OLD_APP_KEY, null);
    }

    static void setChannelId(Context context, String channelId) {
        setString(context, CHANNEL_ID, channelId);

        Logger.writeToProfile(CHANNEL_ID, channelId);
    }

    static String getChannelId(Context context) {
        // A null default; register treats null or empty as a first registration.
        return getString(context, CHANNEL_ID, null);
    }

    static void setRegisteredSdkVer(Context context, String numericVersion) {
        setString(context, REGISTERED_SDK_VER, numericVersion);
    }

    static String getRegisteredSdkVer(Context context) {
        return getString(context, REGISTERED_SDK_VER, null);
    }

    static void setLastUpdatedOSVer(Context context, int SDKVersion) {
        setInt(context, LAST_UPDATED_OS_VER, SDKVersion);
    }

    static int getLastUpdatedOSVer(Context context) {
        // An unset value defaults to the running OS API level, so it reads the same as the current
        // level.
        return getInt(context, LAST_UPDATED_OS_VER, Build.VERSION.SDK_INT);
    }

    static void setLastUpdatedSDKVer(Context context, String numericVersion) {
        setString(context, LAST_UPDATED_SDK_VER, numericVersion);
    }

    static String getLastUpdatedSDKVer(Context context) {
        // An unset value defaults to the current SDK version number.
        return getString(context, LAST_UPDATED_SDK_VER, MceSdk.getSdkVerNumber());
    }

    static void setUserId(Context context, String userId) {
        setString(context, USER_ID, userId);

        Logger.writeToProfile(USER_ID, userId);
    }

    static String getUserId(Context context) {
        return getString(context, USER_ID, null);
    }

    static void setApplicationVersionNumber(Context context, int applicationVersionNumber) {
        setInt(context, APPLICATION_VERSION_NUMBER, applicationVersionNumber);
    }

    static int getApplicationVersionNumber(Context context) {
        // Integer.MIN_VALUE when unset, below any real version number.
        return getInt(context, APPLICATION_VERSION_NUMBER, Integer.MIN_VALUE);
    }

    static void setDeliveryChannelImpl(Context context, String deliveryChannelImpl) {
        setString(context, DELIVERY_CHANNEL_IMPL, deliveryChannelImpl);
    }

    static String getDeliveryChannelImpl(Context context) {
        return getString(context, DELIVERY_CHANNEL_IMPL, null);
    }

    static void setDeliveryChannelEnabled(Context context, boolean enabled) {
        setBoolean(context, DELIVERY_CHANNEL_ENABLED, enabled);
    }

    static boolean isDeliveryChannelEnabled(Context context) {
        return getBoolean(context, DELIVERY_CHANNEL_ENABLED, false);
    }

    static void setInvalidateExistingUser(Context context, boolean invalidateExistingUser) {
        setBoolean(context, INVALIDATE_EXISTING_USER, invalidateExistingUser);
    }

    static boolean isInvalidateExistingUser(Context context) {
        return getBoolean(context, INVALIDATE_EXISTING_USER, false);
    }

    static void setAutoReinitialize(Context context, boolean enabled) {
        setBoolean(context, AUTO_REINITIALIZE, enabled);
    }

    static boolean isAutoReinitialize(Context context) {
        // Defaults to true, unlike the other flags here, which default to false.
        return getBoolean(context, AUTO_REINITIALIZE, true);
    }

    static void setGdpr(Context context, boolean gdpr) {
        setBoolean(context, GDPR, gdpr);
    }

    static boolean isGdpr(Context context) {
        return getBoolean(context, GDPR, false);
    }

    static void setSdkStopped(Context context, boolean stopped) {
        setBoolean(context, SDK_STOPPED, stopped);
    }

    static boolean isSdkStopped(Context context) {
        return getBoolean(context, SDK_STOPPED, false);
    }

    static void setRegisteredVersion(Context context, int version) {
        setInt(context, REGISTERED_VERSION, version);
    }

    static int getRegisteredVersion(Context context) {
        // -1 when never set.
        return getInt(context, REGISTERED_VERSION, -1);
    }

    static void setSdkInitiated(Context context, boolean initiated) {
        setBoolean(context, SDK_INITIATED, initiated);
    }

    static boolean isSdkInitiated(Context context) {
        return getBoolean(context, SDK_INITIATED, false);
    }

    /**
     * The URL to the back end server, used for communication with digital engagement.
     *
     */
    static class RegistrationUrl extends MceServerUrl {
        public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Example Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

        static final String PHONE_HOME_PART = "admin";
        static final String REGISTRATION_PART = "registration";
        static final String GCM_PART = "gcm";
        static final String TIMEZONEID_PART = "timezoneId";

        final String getRegistrationUrl(String baseUrl, Context context) {
            return getRegistrationUrl(baseUrl, context, null);
        }

        /**
         * A null appKey falls back to the stored app key; the segments "3.0", "registration",
         * "gcm" and the key are passed to buildURL in that order.
         */
        final String getRegistrationUrl(String baseUrl, Context context, String appKey) {
            if(appKey == null) {
                appKey = RegistrationPreferences.getAppKey(context);
            }

            return buildURL(baseUrl, "3.0", REGISTRATION_PART, GCM_PART, appKey);
        }

        final String getRegistrationUrl(Context context, String appKey) {
            return getRegistrationUrl(getBaseUrl(), context, appKey);
        }

        final String getRegistrationUrl(Context context) {
            return getRegistrationUrl(getBaseUrl(), context);
        }

        final String getTimezoneUpdateUrl(String baseUrl, Context context) {
            // Every value is read from preferences at call time, so a missing user or channel id
            // passes null as that segment.
            return buildURL(baseUrl, "3.0", "apps", RegistrationPreferences.getAppKey(context), "users",
                    RegistrationPreferences.getUserId(context), "channels",
                    RegistrationPreferences.getChannelId(context), TIMEZONEID_PART);
        }

        final String getTimezoneUpdateUrl(Context context) {
            return getTimezoneUpdateUrl(getBaseUrl(), context);
        }

        final String getPhoneHomeUrl(String baseUrl, Context context) {
            // Reads the ids through the public registration client rather than from these
            // preferences directly.
            RegistrationDetails details = MceSdk.getRegistrationClient().getRegistrationDetails(context);

            return buildURL(baseUrl, "3.0", "apps", MceSdk.getRegistrationClient().getAppKey(context), "users",
                    details.getUserId(), "channels", details.getChannelId(), PHONE_HOME_PART);
        }

        final String getPhoneHomeUrl(Context context) {
            return getPhoneHomeUrl(getBaseUrl(), context);
        }
    }

    /**
     * The single shared instance that RegistrationManager reaches as RegistrationPreferences.URL.
     */
    static final RegistrationUrl URL = new RegistrationUrl();
}
