/*
 * Registers the SDK with the back end and keeps that registration current, returning an
 * OperationResult from each public operation instead of throwing. register POSTs the payload from
 * buildSDKRegistrationMsg and, on HTTP 200, stores the returned channel and user ids; for a
 * first-time channel it also starts the phone-home, events and session tasks. updateRegistration
 * PUTs the payload from buildRegistrationUpdateMsg and accepts only 204, while updateTimezone PUTs
 * the current time zone id and accepts only 202. All state is read and written through
 * RegistrationPreferences, and both payload builders share setRegistrationAttributes to choose
 * which registration id to send. The caught checked exceptions are logged and mapped to a failed
 * result with no response attached.
 */
package com.ibm.mce.sdk.registration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.OperationResult;
import com.ibm.mce.sdk.events.EventsTask;
import com.ibm.mce.sdk.session.SessionTrackingTask;
import com.ibm.mce.sdk.task.MceSdkTaskScheduler;
import com.ibm.mce.sdk.util.AttributesUtil;
import com.ibm.mce.sdk.util.HttpHelper;
import com.ibm.mce.sdk.util.HttpHelper.Response;
import com.ibm.mce.sdk.util.Iso8601;
import com.ibm.mce.sdk.util.Logger;
import com.ibm.mce.sdk.zebra.ZebraManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class RegistrationManager {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Example Corp. 2015, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    private static final String CHANNEL_ID = "channelId";
    private static final String USER_ID = "userId";

    private static final String TAG = RegistrationManager.class.getSimpleName();

    /**
     * Records the current SDK version number as the registered SDK version; no request is sent.
     */
    public static void init(Context context) {
        RegistrationPreferences.setRegisteredSdkVer(context, MceSdk.getSdkVerNumber());
    }

    /**
     * Registers the SDK with the notification service.
     *
     * @param context the application's context
     *
     * @return the result of the registration
     */
    public static OperationResult register(Context context) {
        Logger.i(TAG, "Attempt to register sdk.");
        String url;

        try {
            // Read before the request so that a null or empty value here marks the call as a first
            // registration, which is the only case that starts the background tasks below.
            String originalChannelId = RegistrationPreferences.getChannelId(context);

            String payload = buildSDKRegistrationMsg(context);
            url = RegistrationPreferences.URL.getRegistrationUrl(context);

            Response response = HttpHelper.postJson(url, payload);
            if (response.getHttpResponseCode() == HttpURLConnection.HTTP_OK) {
                // getChannelIdFromResponse also stores the user id; it returns null when the body
                // is not JSON or lacks either field, and that null is still written to preferences
                // on the next line.
                String newChannelId = getChannelIdFromResponse(response, context);

                RegistrationPreferences.setChannelId(context, newChannelId);
                // A 200 clears the GDPR flag, so later registration payloads set
                // invalidateExistingUser only if that separate preference is set.
                RegistrationPreferences.setGdpr(context, false);
                RegistrationClientImpl.setRegisteredVersion(context);

                Logger.writeToProfile("registrationData", payload);

                DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SDK_REGISTERED, null, null);

                // A 200 without a channel id is returned as failure, even though the preferences,
                // profile data and SDK_REGISTERED broadcast above have already been applied.
                if (newChannelId != null) {
                    if (originalChannelId == null || originalChannelId.length() == 0) {
                        /*
                         * We have a new channel id
                         */
                        Logger.d(TAG, "sdk registered successfully");
                        Logger.event(Logger.LogEvent.SDK_REG, "success", payload);

                        //** Start timer for phone home **/
                        long phoneHomeInterval = SdkPreferences.getPhoneHomeInterval(context);
                        Logger.d(TAG, "Phone home frequency on registration: " + phoneHomeInterval);

                        // An interval of 0 runs phone home once immediately through onAppStartup;
                        // any other value schedules the repeating PhoneHomeTask instead.
                        if (phoneHomeInterval == 0) {
                            Logger.d(TAG, "Running phone home after registration");
                            PhoneHomeManager.onAppStartup(context);
                        }
                        else {
                            MceSdkTaskScheduler.startRepeatingTask(context, PhoneHomeTask.getInstance(), null, false);
                        }

                        /** Start timer for events to be sent to server **/
                        MceSdkTaskScheduler.startRepeatingTask(context, EventsTask.getInstance(), null, true);

                        /** Start session detection if both session tracking and the session service are enabled **/
                        if (SdkPreferences
                                .isSessionTrackingEnabled(context) && SdkPreferences.isSessionServiceEnabled(context)) {
                            Logger.d(TAG, "Enabling session tracking service");

                            // Both preferences must be true; the activated flag records that the
                            // one-time session task was started.
                            MceSdkTaskScheduler.startOneTimeTask(context, SessionTrackingTask.getInstance(), null, true);
                            SdkPreferences.setSessionServiceActivated(context, true);
                        }
                        else {
                            Logger.d(TAG, "No session tracking service");
                        }
                    }

                    // Store the OS version and current SDK version
                    RegistrationPreferences.setLastUpdatedOSVer(context, Build.VERSION.SDK_INT);
                    // Stored on every 200 that yields a channel id, first registration or not.
                    RegistrationPreferences.setLastUpdatedSDKVer(context, MceSdk.getSdkVerNumber());

                    // Update the Zebra client id if necessary
                    verifyZebra(context);
                    // The result of verifyZebra is discarded; whether a separate queued
                    // registration is needed is decided on its own by shouldUpdateZebraClientId.
                    if (shouldUpdateZebraClientId(context)) {
                        RegistrationIntentService.addToQueue(context, RegistrationIntentService.RegistrationType.ZEBRA_REGISTRATION);
                    }

                    // Register with delivery channel if it is enabled
                    if (RegistrationPreferences.isDeliveryChannelEnabled(context)) {
                        Logger
                                .d(TAG,
                                        "Delivery channel is enabled on registration - initializing delivery channel registration");
                        // Queued rather than run inline, so this method returns before delivery
                        // channel registration finishes.
                        RegistrationIntentService.addToQueue(context, RegistrationIntentService.RegistrationType.DELIVERY_CHANNEL_REGISTRATION);
                    }

                    return new OperationResult(true, response, null);
                }
                else {
                    return new OperationResult(false, response, null);

                }
            } else {
                Logger.e(TAG, "Error Registering the sdk: " + response.toString());
                if (response != null) {
                    Logger.e(TAG, "HTTP CODE=" + response.getHttpResponseCode() + " ,HTTP Response= " +
                            response.getHttpResponseMessage());
                    // An invalid application key is reported as a successful result
                    if (isInvalidAppkeyResponse(response)) {
                        // Only an HTTP 400 whose body contains "Invalid Application Key" becomes
                        // success with the response attached; every other non-200 code falls
                        // through to a failure with no response.
                        Logger.d(TAG, "Invalid Application Key found returning true");
                        return new OperationResult(true, response, null);
                    }

                }
            }

            return new OperationResult(false, null, null);
        } catch (JSONException e) { 
            // Each caught exception is logged and falls through to the failure result at the end
            // of the method; NameNotFoundException is declared by buildSDKRegistrationMsg.
            Logger.e(TAG, "Error while registering the sdk", e);
        } catch (MalformedURLException e) {
            Logger.e(TAG, "Error while registering the sdk. Malformed registration URL.", e);
        } catch (IOException e) {
            Logger.e(TAG, "Error while registering the sdk", e);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Error while registering the sdk", e);
        }

        return new OperationResult(false, null, null);
    }

    /**
     * Probes for the optional client class by name and, when it loads, returns the outcome of
     * ZebraManager.updateZebraClientId. Any Throwable, whether from the class being absent or from
     * the update itself, yields a successful result, so the absence of that library never fails
     * this call.
     */
    public static OperationResult verifyZebra(Context context) {
        try {
            Class.forName("com.zebra.mpact.mpactclient.MPactClient");

            return new OperationResult(ZebraManager.updateZebraClientId(context), null, null);
        } catch (Throwable t) {
            // Zebra client class is not available
        }

        Logger.d(TAG, "Zebra not detected");

        return new OperationResult(true, null, null);
    }

    /**
     * Uses the same class probe; returns false when the class is absent or any Throwable is
     * thrown.
     */
    public static boolean shouldUpdateZebraClientId(Context context) {
        try {
            Class.forName("com.zebra.mpact.mpactclient.MPactClient");

            return ZebraManager.shouldUpdateZebraClientId(context);
        } catch (Throwable t) {
            // Zebra client class is not available
        }

        Logger.d(TAG, "Zebra not detected");

        return false;
    }

    /**
     * Updates the SDK's registration
     *
     * @param context
     * @param oldAppKey
     * @return
     */

    public static OperationResult updateRegistration(Context context, String oldAppKey) {

        Logger.i(TAG, "Attempt to update sdk registration.");

        try {
            // Call phone home to make sure we have the latest registration id
            // that was used by the server
            if(RegistrationPreferences.getOldAppKey(context) == null && RegistrationPreferences.getRegistrationId(context).length() == 0){
                Logger.d(TAG, "No registration if found before update. Phoning home first");

                // Reached only when no old app key is stored and the stored registration id is
                // empty. If the id is still empty after phoning home, the full register flow runs
                // and its result is returned instead of an update.
                PhoneHomeManager.phoneHome(context, true);

                if ((RegistrationPreferences.getRegistrationId(context)).length() == 0) {
                    Logger.d(TAG, "Phone home did not provide token. Registering sdk");
                    return register(context);

                }
            }

            String payload = RegistrationManager.buildRegistrationUpdateMsg(context);

            // A null oldAppKey makes the URL fall back to the stored app key; a non-null one
            // addresses the registration under the old key, while the payload carries the stored
            // current key.
            final String url = RegistrationPreferences.URL.getRegistrationUrl(context, oldAppKey);

            Response response = HttpHelper.sendJson(url, "PUT", payload);

            // Only 204 counts as success here, unlike 200 for register and 202 for updateTimezone.
            if (response.getHttpResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                Logger.i(TAG, "Registration updated successfully");
                Logger.writeToProfile("updatedRegistrationData", payload);

                // Register to delivery channel if necessary
                if(RegistrationPreferences.isDeliveryChannelEnabled(context)) {
                    RegistrationPreferences.setServerDeliveryChannelRegistered(context, true);

                    // An empty stored registration id queues a full delivery channel registration;
                    // otherwise an update is queued only when DeliveryChannel reports
                    // re-registration is needed.
                    if (RegistrationPreferences.getRegistrationId(context).length() == 0) {
                        Logger
                                .d(TAG,
                                        "Delivery channel is enabled and no previous registration was detected " +
                                                "on registration update - initializing delivery channel registration");

                        RegistrationIntentService.addToQueue(context,
                                RegistrationIntentService.RegistrationType.DELIVERY_CHANNEL_REGISTRATION);
                    }
                    else if (DeliveryChannel.isReRegistrationNeeded(context)) {
                        Logger
                                .d(TAG,
                                        "Delivery channel is enabled and re-registration need was detected on registration update - initializing delivery channel registration update");

                        RegistrationIntentService.addToQueue(context,
                                RegistrationIntentService.RegistrationType.DELIVERY_CHANNEL_REGISTRATION_UPDATE);
                    }
                }

                /** If the appkey passed is different from the one saved, then an appkey change occurred **/
                String appKey = RegistrationPreferences.getAppKey(context);

                Logger.d(TAG, "After update comparing appkeys. url: " + oldAppKey + ", payload: " + appKey);

                // Example: oldAppKey "A" with stored key "B" clears the old key and broadcasts
                // SDK_REGISTRATION_CHANGED; a null oldAppKey or "A" with "A" broadcasts
                // SDK_REGISTRATION_UPDATED.
                if(oldAppKey != null && !oldAppKey.equals(appKey)) {
                    Logger.d(TAG, "Clearing old appkey");

                    RegistrationPreferences.setOldAppKey(context, null);

                    DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SDK_REGISTRATION_CHANGED, null, null);
                }
                else {
                    DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SDK_REGISTRATION_UPDATED, null, null);
                }

                return new OperationResult(true, response, null);
            }

            // Any non-204 code returns failure with the response attached, unlike register, which
            // drops it.
            return new OperationResult(false, response, null);
        } catch (JSONException e) {
            Logger.e(TAG, "Error while updating sdk registration", e);
        } catch (MalformedURLException e) {
            Logger.e(TAG, "Error while updating sdk registration. Malformed registration URL.", e);
        } catch (IOException e) {
            Logger.e(TAG, "Error while updating sdk registration", e);
        }

        return new OperationResult(false, null, null);
    }

    /**
     * Updates the timezone information for this device
     *
     * @param context
     * @return
     */
    public static OperationResult updateTimezone(Context context) {
        Logger.i(TAG, "Attempt to update sdk registered timezone.");

        try {
            String payload = RegistrationManager.buildTimezoneUpdateMsg(context);
            // The path embeds the stored app key, user id and channel id, so it depends on
            // register having stored the channel and user ids.
            final String url = RegistrationPreferences.URL.getTimezoneUpdateUrl(context);

            Response response = HttpHelper.sendJson(url, "PUT", payload);
            // Only 202 Accepted counts as success.
            if (response.getHttpResponseCode() == HttpURLConnection.HTTP_ACCEPTED) {
                return new OperationResult(true, response, null);
            }

            return new OperationResult(false, response, null);
        } catch (JSONException e) {
            Logger.e(TAG, "Error while updating sdk registered timezone", e);
        } catch (MalformedURLException e) {
            Logger.e(TAG, "Error while updating sdk registered timezone. Malformed registration URL.", e);
        } catch (IOException e) {
            Logger.e(TAG, "Error while updating sdk registered timezone", e);
        }

        return new OperationResult(false, null, null);
    }

    /**
     * Build the timezone message that will be send to digital engagement.
     *
     * @param context
     * @return String
     * @throws JSONException
     */
    public static String buildTimezoneUpdateMsg(Context context) throws JSONException {
        // The context is not used; the payload is a single field, for example
        // {"timezoneId":"Europe/Paris"} from the default TimeZone.
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("timezoneId", TimeZone.getDefault().getID());

        return jsonObject.toString();
    }

    /**
     * Build the SDK registration message to send to digital engagement.
     *
     * @param context
     * @return String
     * @throws JSONException
     * @throws PackageManager.NameNotFoundException
     */

    public static String buildSDKRegistrationMsg(Context context) throws JSONException, PackageManager.NameNotFoundException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("timezoneId", TimeZone.getDefault().getID());
        jsonObject.put("installId", RegistrationPreferences.getDeviceId(context));
        // True when either the invalidate preference or the GDPR flag is set; register clears GDPR
        // after a 200.
        jsonObject.put("invalidateExistingUser", RegistrationPreferences.isInvalidateExistingUser(context) || RegistrationPreferences.isGdpr(context));
        // Add the installdate as iso 8601 formatted string
        jsonObject.put("installDate", Iso8601.toString(new Date()));

        // Adds registrationId and isPushEnabled before the device attributes array is appended.
        setRegistrationAttributes(context, jsonObject);

        jsonObject.put("attributes", AttributesUtil.createJSONAttributesArray(DeviceAttributes.initAttributes(context)));

        return jsonObject.toString();
    }

    /**
     * Build the registration update message to send to digital engagement.
     *
     * @param context
     * @return String
     * @throws JSONException
     */
    public static String buildRegistrationUpdateMsg(Context context) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // The channel and user ids may be null before registration; org.json removes a key when
        // put with null, so those keys are then absent from the payload.
        jsonObject.put(CHANNEL_ID, RegistrationPreferences.getChannelId(context));
        jsonObject.put(USER_ID, RegistrationPreferences.getUserId(context));
        jsonObject.put("appKey", RegistrationPreferences.getAppKey(context));
        jsonObject.put("installId", RegistrationPreferences.getDeviceId(context));

        // registration id
        setRegistrationAttributes(context, jsonObject);

        return jsonObject.toString();
    }

    /**
     * Picks the registration id to send: a non-empty current id from DeliveryChannel is sent with
     * isPushEnabled true; otherwise a non-empty stored old id is sent with isPushEnabled false;
     * otherwise only isPushEnabled false is sent. Example: current "" and old "r1" give
     * registrationId "r1" with push disabled.
     */
    private static void setRegistrationAttributes(Context context, JSONObject jsonObject) throws JSONException {
        String registrationId = DeliveryChannel.getRegistrationId(context);
        String oldRegistrationId = RegistrationPreferences.getOldRegistrationId(context);

        Logger.d(TAG, "Registration ID on update: " + registrationId + " (old: " + oldRegistrationId + ")");

        if (registrationId != null && registrationId.length() > 0) {
            jsonObject.put("registrationId", registrationId);
            jsonObject.put("isPushEnabled", true);
        }
        else if (oldRegistrationId != null && oldRegistrationId.length() > 0) {
            jsonObject.put("registrationId", oldRegistrationId);
            jsonObject.put("isPushEnabled", false);

        }
        else {
            jsonObject.put("isPushEnabled", false);
        }
    }

    /**
     * Check the response from the server. If there is an error log it. Otherwise, if the result was
     * successful return the channel id from the response.
     *
     * @param httpResponse
     *            the json response retrieved from the server.
     * @return the channel id.
     */
    public static String getChannelIdFromResponse(Response httpResponse, Context context) throws JSONException {
        // getString throws JSONException for a missing key, and that exception is caught inside
        // this method. Because the user id is read and stored first, a body with userId but no
        // channelId still updates the user id yet returns null; a body without userId returns null
        // and changes nothing.
        String channelId = null;

        try {
            JSONObject jsonObject = new JSONObject(httpResponse.getResponseMessage());

            String userId = jsonObject.getString(USER_ID);

            if (userId != null) {
                Logger.d(TAG, "Found user id in response: " + userId);

                String oldUserId = RegistrationPreferences.getUserId(context);

                if (!userId.equals(oldUserId)) {
                    Logger.d(TAG, "Replacing current user id: " + oldUserId );

                    RegistrationPreferences.setUserId(context, userId);
                }
            }
            else {
                Logger.d(TAG, "No user id was found in response");
            }

            channelId = jsonObject.getString(RegistrationManager.CHANNEL_ID);
            Logger.d(TAG, "Found channel id in response: " + channelId);
        } catch (JSONException e) {
            Logger.e(TAG + "JSON Exception in reg response: HttpCode:" + httpResponse.getHttpResponseCode() +
                    " ,HttpResponseMsg: " + httpResponse.getHttpResponseMessage(), e.getMessage());
        }

        return channelId;
    }

    private static boolean isInvalidAppkeyResponse(Response response){
    	// Requires both an HTTP 400 and the exact substring in the body, the same text that is
    	// parsed as JSON on success.
    	return (response.getHttpResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST && response.getResponseMessage().indexOf("Invalid Application Key") >= 0);
    }
}
