// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.api.registration;

import android.content.Context;

/**
 * Stand-in for the MCE SDK's registration client, returned by MceSdk.getRegistrationClient().
 */
public interface RegistrationClient {

    RegistrationDetails getRegistrationDetails(Context context);

    String getAppKey(Context context);

    String getSenderId(Context context);
}
