package com.galravo.backup;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;

import com.galravo.backup.KitKatSMSRecieverStub.PrepareSmsActivity;

import host.Device;
import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.robolectric.Shadows.shadowOf;

/** While the app is the default SMS app, the phone delivers texts and MMS notices to it. */
public class DefaultSmsAppTest extends HostedTest {

    @Before
    @Override
    public void boot() throws Exception {
        host = Host.boot();
        Device.setDefaultSmsApp(host.app.getPackageName());   // the user picked it in the phone's settings
    }

    @Test
    public void deliveredSmsLandsInTheInbox() throws Exception {
        host.receiveText("0543333333", "See you at five");

        assertTrue(host.waitFor(() -> inbox().equals("0543333333 See you at five\n"), 10000));
    }

    @Test
    public void mmsNoticeKeepsTheGiveBackNotificationWhileDefault() {
        Intent mms = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message")
                .setPackage(host.app.getPackageName());
        ShadowNotificationManager notifications = shadowOf(host.app.getSystemService(NotificationManager.class));
        host.broadcast(mms, Manifest.permission.RECEIVE_MMS);
        assertTrue(host.waitFor(() -> notifications.getNotification(PrepareSmsActivity.NID_REMOVE_FROM_DEFAULTS) != null, 10000));

        Device.setDefaultSmsApp(Device.STOCK_SMS_APP);
        host.broadcast(mms, Manifest.permission.RECEIVE_MMS);
        assertTrue(host.waitFor(() -> notifications.getNotification(PrepareSmsActivity.NID_REMOVE_FROM_DEFAULTS) == null, 10000));
    }

    private String inbox() {
        StringBuilder rows = new StringBuilder();
        try (Cursor c = host.app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{Telephony.Sms.ADDRESS, Telephony.Sms.BODY}, null, null, null)) {
            while (c.moveToNext())
                rows.append(c.getString(0)).append(' ').append(c.getString(1)).append('\n');
        }
        return rows.toString();
    }
}
