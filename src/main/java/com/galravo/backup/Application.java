/*
 * Configures and starts the messaging SDK when the application process is created. onCreate builds
 * one MceSdkConfiguration covering FCM messaging, SDK logging, sessions, metrics, image caches,
 * location sync and iBeacon scanning, and only then passes it to MceApplication.init. The
 * lifecycle callbacks given there are all empty, so SDK start, plugin loading, reinitialization
 * requests and metadata cause no action in the app.
 */
package com.galravo.backup;

import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.ibm.mce.sdk.api.MceApplication;
import com.ibm.mce.sdk.api.MceSdkConfiguration;
import com.ibm.mce.sdk.api.SdkInitLifecycleCallbacks;
import com.ibm.mce.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        MceSdkConfiguration config = new MceSdkConfiguration("<YOUR APP KEY>",
                "<YOUR SENDER ID>");
        config.setBaseUrl("http://127.0.0.1");
config.setMessagingService(MceSdkConfiguration.MessagingService.fcm);
config.setGroupNotificationsByAttribution(true);
config.setLogBufferSize(10);
config.setLogFile(true);
config.setLogIterationDurationInHours(1);
config.setLogLevel(Logger.LogLevel.error);
config.setMetricTimeInterval(300);
config.setSessionsEnabled(true);
config.setSessionTimeout(20);
config.setUseFileImageCache(true);
config.setUseInMemoryImageCache(true);
// The file image cache is capped at 200 MB and the in-memory one at 20 MB; both caches are
// switched on just above.
config.setFileImageCacheCapacityInMB(200);
config.setInMemoryImageCacheCapacityInMB(20);

        try {
            // The provider list is parsed from a JSON literal; a parse failure is swallowed, the
            // provider preferences are left as they were, and the remaining location settings are
            // still applied.
            config.getLocationConfiguration().getSyncConfiguration().setProviderPreferences(new JSONArray("[\"gps\", \"network\"]"));
        } catch (JSONException e) {}
config.getLocationConfiguration().getSyncConfiguration().setLocationResponsiveness(300);
config.getLocationConfiguration().getSyncConfiguration().setSyncInterval(300);
config.getLocationConfiguration().getSyncConfiguration().setSyncRadius(100000);
config.getLocationConfiguration().getSyncConfiguration().setMinLocationsForSearch(1);
config.getLocationConfiguration().getSyncConfiguration().setMaxLocationsForSearch(20);
config.getLocationConfiguration().getiBeaconConfiguration().setUuid("<YOUR UUID>");
config.getLocationConfiguration().getiBeaconConfiguration().setBeaconForegroundScanDuration(5);
config.getLocationConfiguration().getiBeaconConfiguration().setBeaconForegroundScanInterval(30);
config.getLocationConfiguration().getiBeaconConfiguration().setBeaconBackgroundScanDuration(30);
// init is called last, once every setting in the configuration has been made.
config.getLocationConfiguration().getiBeaconConfiguration()
        .setBeaconBackgroundScanInterval(300);MceApplication.init(this, config, new SdkInitLifecycleCallbacks() {
            @Override public void onStart(MceSdkConfiguration mceSdkConfiguration) {}
            @Override public void onPluginActionLoad(JSONObject msg) {}
            @Override public void onPluginNotificationTypeLoad(JSONObject msg) {}
            @Override public void onSdkReinitializeNeeded(Context context){}
            @Override public void handleMetadata(Bundle bundle) {}
        });

    }

}
