// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.api;

/**
 * Stand-in for the MCE SDK's constants: the feedback actions the SDK broadcasts to the app.
 */
public class Constants {

    public static class Feedback {

        public enum BroadcastAction {
            SDK_REGISTERED,
            SDK_REGISTRATION_CHANGED,
            SDK_REGISTRATION_UPDATED,
            SEND_EVENTS
        }
    }
}
