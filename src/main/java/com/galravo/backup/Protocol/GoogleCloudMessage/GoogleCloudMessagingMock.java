/*
 * No-op IGoogleCloudMessaging that the factory returns when messaging is off or its delegate
 * cannot load. One shared instance is created lazily and ignores its context.
 */
package com.galravo.backup.Protocol.GoogleCloudMessage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class GoogleCloudMessagingMock implements IGoogleCloudMessaging {
    private static IGoogleCloudMessaging instance;

    private GoogleCloudMessagingMock(Context context){

    }

    public static IGoogleCloudMessaging getInstance(Context context){
        if (instance == null ){
            instance = new GoogleCloudMessagingMock(context);
        }
        return instance;
    }

    @Override
    public void checkAndResolvePlayServices() {

    }

    @Override
    public String register(String... senderIds) {
        // Returns an empty string rather than null, and never throws IOException.
        return "";
    }

    @Override
    public void unregister() {

    }

    @Override
    public void send(String to, String msgId, long timeToLive, Bundle data) {

    }

    @Override
    public void send(String to, String msgId, Bundle data) {

    }

    @Override
    public void close() {

    }

    @Override
    public String getMessageType(Intent intent) {
        // The same fixed value is returned for every intent.
        return "mock";
    }
}
