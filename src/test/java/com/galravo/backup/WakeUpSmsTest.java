package com.galravo.backup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.HomeActivity;

import org.junit.Test;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The server's wake-up SMS, a data SMS sealed with the smskey it gave at sign-in, starts a backup in the background. */
public class WakeUpSmsTest extends HostedTest {

    private static final String PHONE = "0541234567";

    @Test
    public void wakeUpSmsBacksUpTheContacts() throws Exception {
        Phone.contact(host, null, null, "Dana", "Levi");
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

        // "!00!": back up, in the background; RC4 with the smskey, then Base64 ('_' pads)
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(GProp.appProperties.smsKey.getBytes(), "ARCFOUR"));
        String umsg = Base64.getEncoder().encodeToString(rc4.doFinal("!00!".getBytes())).replace('=', '_');
        Intent sms = new Intent(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION, Uri.parse("sms://localhost:16001"));
        sms.putExtra("pdus", new Object[]{Phone.smsPdu("972541000000", "umsg=" + umsg, 16001)});
        sms.putExtra("format", "3gpp");
        Phone.broadcast(host, sms, Manifest.permission.RECEIVE_SMS);

        assertTrue(host.waitFor(() -> !host.server.items(PHONE, 1).isEmpty(), 60000));
    }
}
