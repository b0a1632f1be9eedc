// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.ibm.mce.sdk.registration.DeliveryChannel;

/**
 * Stand-in for the MCE SDK's GCM message service: hands a received GCM message to the delivery
 * channel.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            DeliveryChannel.handleReceivedMassages(this, intent);
        }
    }
}
