// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.api.MceSdkConfiguration;
import com.ibm.mce.sdk.api.OperationResult;
import com.ibm.mce.sdk.util.Logger;

/**
 * Stand-in for the MCE SDK's delivery channel base. The FCM and GCM channels fill in the abstract
 * members; this class stores the push registration id they report, updates the server
 * registration with it, and passes feedback and received messages to the app as broadcasts
 * within its own package.
 */
public abstract class DeliveryChannelImpl {
    /** Action of the feedback broadcasts; the extra "action" names the feedback. */
    public static final String FEEDBACK_ACTION = "com.ibm.mce.sdk.FEEDBACK";
    /** Action of the broadcasts that carry a received message's extras. */
    public static final String MESSAGE_ACTION = "com.ibm.mce.sdk.MESSAGE";

    private static final String TAG = "DeliveryChannelImpl";

    public void initializeApplication(Context context) {
    }

    /**
     * The channel counts as enabled when the configuration selects its messaging service.
     */
    public void initialiseComponents(Context context, MceSdkConfiguration config) {
        initializeApplication(context);
        initializeChannel(context, config);
        RegistrationPreferences.setDeliveryChannelEnabled(context, isEnabledInMCEProperties(config));
    }

    public String getRegistrationId(Context context) {
        return getRegistrationIdInternal(context);
    }

    public abstract void initializeChannel(Context context, MceSdkConfiguration config);

    public abstract String getRegistrationIdInternal(Context context);

    public abstract boolean isReRegistrationNeeded(Context context);

    public abstract boolean register(Context context);

    public abstract boolean reRegister(Context context);

    public abstract String getChannelType();

    public abstract boolean isEnabledInMCEProperties(MceSdkConfiguration config);

    public abstract String getAppKey(MceSdkConfiguration config);

    public abstract boolean handleUpdatedConfig(MceSdkConfiguration config, Context context);

    public void broadcastFeedback(Context context, Constants.Feedback.BroadcastAction broadcastAction, Bundle extras, String fallbackType) {
        Intent intent = new Intent(FEEDBACK_ACTION).setPackage(context.getPackageName());
        intent.putExtra("action", broadcastAction.name());
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (fallbackType != null) {
            intent.putExtra("fallbackType", fallbackType);
        }
        context.sendBroadcast(intent);
    }

    public void handleReceivedMassages(Context context, Intent intent) {
        Logger.d(TAG, "Message received on " + getChannelType() + ": " + intent.getExtras());
        context.sendBroadcast(new Intent(MESSAGE_ACTION).setPackage(context.getPackageName()).putExtras(intent));
    }

    /**
     * Called on the SDK's worker thread once the channel has a registration id; the server
     * registration is then updated with it.
     */
    public void handleOnRegisterationEvent(Context context, String registrationId, boolean isReRegistrationEvent) {
        Logger.d(TAG, (isReRegistrationEvent ? "Re-registered " : "Registered ") + getChannelType() + ": " + registrationId);
        RegistrationPreferences.setRegistrationId(context, registrationId);
        RegistrationPreferences.setApplicationVersionNumber(context, RegistrationClientImpl.getAppVersion(context));
        OperationResult result = RegistrationManager.updateRegistration(context, null);
        Logger.d(TAG, "Registration update with the new id succeeded: " + result.isSuccess());
    }
}
