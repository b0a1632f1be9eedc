package com.galravo.backup;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import host.Device;

import org.junit.Test;

/** Push commands from the backup server: OPEN_FORM opens the screen it names, SYNC backs up in the background. */
public class PushTest extends HostedTest {

    private static final String PHONE = "0541234567";

    @Test
    public void openFormOpensTheCloudAndSyncBacksUp() throws Exception {
        Device.contact(host.app.getContentResolver(), "Dana", "Levi", "0541111111");
        SignIn.byPhone(host, PHONE);
        for (Activity activity : host.activities())
            activity.finish();
        assertTrue(host.waitFor(() -> host.top() == null, 10000));

        host.push("[{\"cmd\":1,\"at\":{\"form\":4}}]");              // open the cloud
        assertTrue(host.waitFor(() -> SignIn.isHome(host), 20000));

        host.push("[{\"cmd\":2,\"at\":{\"prof\":\"9F00000000000000\"}}]"); // back up contacts
        assertTrue(host.waitFor(() -> !host.server.items(PHONE, 1).isEmpty(), 60000));
    }
}
