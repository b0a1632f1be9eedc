/*
 * Contract for messaging clients: registering sender ids, unregistering, sending bundles with or
 * without a time to live, and reading an intent's message type. The register, unregister and send
 * calls declare IOException.
 */
package com.galravo.backup.Protocol.GoogleCloudMessage;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public interface IGoogleCloudMessaging {
    void checkAndResolvePlayServices();

    String register(String... projectNums) throws IOException;

    void unregister() throws IOException;

    void send(String to, String msgId, long timeToLive, Bundle data) throws IOException;

    void send(String to, String msgId, Bundle data) throws IOException;

    void close();

    String getMessageType(Intent intent);
}
