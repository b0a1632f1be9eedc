// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.api;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Stand-in for the MCE SDK's start-up callbacks that the app hands to MceApplication.init.
 */
public interface SdkInitLifecycleCallbacks {

    void onStart(MceSdkConfiguration config);

    void onPluginActionLoad(JSONObject action);

    void onPluginNotificationTypeLoad(JSONObject notificationType);

    void onSdkReinitializeNeeded(Context context);

    void handleMetadata(Bundle metadata);
}
