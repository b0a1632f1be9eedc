package com.galravo.backup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galravo.backup.DispLogic.HomeActivity;

import host.Device;

import org.junit.Test;

/** The server's wake-up SMS, a data SMS sealed with the smskey it gave at sign-in, starts a backup in the background. */
public class WakeUpSmsTest extends HostedTest {

    private static final String PHONE = "0541234567";

    @Test
    public void wakeUpSmsBacksUpTheContacts() throws Exception {
        Device.contact(host.app.getContentResolver(), "Dana", "Levi", "0541111111");
        SignIn.byPhone(host, PHONE);
        // boarding declined, then back to the home grid, whose screen lets wake-up SMSs in again
        for (int i = 0; i < 4; i++)
            host.tap("on_boarding_item_page_dismiss");
        host.back();
        host.back();
        assertNotNull(host.waitForActivity(HomeActivity.class, 10000));
        for (Activity activity : host.activities())
            activity.finish();
        assertTrue(host.waitFor(() -> host.top() == null, 10000));

        host.wakeUp("!00!");   // back up, in the background

        assertTrue(host.waitFor(() -> !host.server.items(PHONE, 1).isEmpty(), 60000));
    }
}
