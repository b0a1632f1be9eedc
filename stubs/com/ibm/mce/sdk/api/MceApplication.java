// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.api;

import android.app.Application;
import android.content.Context;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.beacons.IBeaconsPreferences;
import com.ibm.mce.sdk.beacons.MceBluetoothScanner;
import com.ibm.mce.sdk.events.EventsTask;
import com.ibm.mce.sdk.location.GeofencesManager;
import com.ibm.mce.sdk.location.LocationPreferences;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.registration.PhoneHomeTask;
import com.ibm.mce.sdk.registration.RegistrationIntentService;
import com.ibm.mce.sdk.registration.RegistrationQueueManger;
import com.ibm.mce.sdk.task.MceSdkTaskScheduler;
import com.ibm.mce.sdk.util.Logger;

/**
 * Stand-in for the MCE SDK's start-up: keeps the app's configuration, stores its settings,
 * initialises the delivery channel and queues the SDK registration with the server. The
 * registration and every later server call run on the SDK's worker thread.
 */
public class MceApplication {

    public static void init(Application application, MceSdkConfiguration config, SdkInitLifecycleCallbacks callbacks) {
        Context context = application.getApplicationContext();
        MceSdk.setConfiguration(config);
        Logger.setLogLevel(config.getLogLevel());
        SdkPreferences.setConfiguration(context, config);

        // Sync settings are given in seconds; LocationPreferences keeps milliseconds.
        MceSdkConfiguration.SyncConfiguration sync = config.getLocationConfiguration().getSyncConfiguration();
        LocationPreferences.setLocationResponsiveness(context, sync.getLocationResponsiveness() * 1000L);
        LocationPreferences.setSyncInterval(context, sync.getSyncInterval() * 1000L);
        LocationPreferences.setRefAreaRadius(context, sync.getSyncRadius());
        LocationPreferences.setMinLocationsPerSearch(context, sync.getMinLocationsForSearch());
        LocationPreferences.setMaxLocationsPerSearch(context, sync.getMaxLocationsForSearch());
        if (sync.getProviderPreferences() != null) {
            LocationPreferences.setProviderPreferences(context, sync.getProviderPreferences());
        }
        IBeaconsPreferences.setConfiguration(context, config.getLocationConfiguration().getiBeaconConfiguration());

        DeliveryChannel.initialiseComponents(context, config);

        if (MceSdk.getRegistrationClient().getRegistrationDetails(context).getChannelId() == null) {
            RegistrationQueueManger registrationQueue = new RegistrationQueueManger(context);
            if (registrationQueue.isQueueEmpty()) {
                RegistrationIntentService.addToQueue(context, RegistrationIntentService.RegistrationType.SDK_REGISTRATION);
            } else {
                // A registration queued by an earlier run is tried again after its backoff.
                registrationQueue.failed();
            }
        } else {
            // Registered in an earlier run: the timers that registration started run again.
            MceSdkTaskScheduler.startRepeatingTask(context, PhoneHomeTask.getInstance(), null, false);
            MceSdkTaskScheduler.startRepeatingTask(context, EventsTask.getInstance(), null, true);
        }

        if (LocationPreferences.isEnableLocations(context)) {
            MceBluetoothScanner.startBluetoothScanner(context);
            GeofencesManager.getInstance(context).ensureGeofenceOperations();
        }

        callbacks.onStart(config);
    }
}
