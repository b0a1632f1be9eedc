// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.api;

import com.ibm.mce.sdk.api.registration.RegistrationClient;
import com.ibm.mce.sdk.registration.RegistrationClientImpl;

/**
 * Stand-in for the MCE SDK's entry point: the registration client, the SDK version, and the
 * configuration that MceApplication.init keeps.
 */
public class MceSdk {
    private static final String SDK_VERSION = "1.0";

    private static final RegistrationClient REGISTRATION_CLIENT = new RegistrationClientImpl();

    private static volatile MceSdkConfiguration configuration;

    public static RegistrationClient getRegistrationClient() {
        return REGISTRATION_CLIENT;
    }

    public static String getSdkVerNumber() {
        return SDK_VERSION;
    }

    /**
     * Null until MceApplication.init has run.
     */
    public static MceSdkConfiguration getConfiguration() {
        return configuration;
    }

    static void setConfiguration(MceSdkConfiguration config) {
        configuration = config;
    }
}
