package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.galravo.backup.DispLogic.SyncActivity;
import com.galravo.backup.ReceiversServices.SyncService;

import org.junit.Test;

/**
 * The back key on the sync screen, confirmed, stops a running backup of many SMS: no report, the
 * service ends and nothing more reaches the server.
 */
public class AbortTest extends HostedTest {

    private static final String PHONE = "0541234567";
    private static final int MESSAGES = 2000;

    @Test
    public void abortStopsTheBackup() {
        ContentResolver r = host.app.getContentResolver();
        for (int i = 0; i < MESSAGES; i++)
            Pim.sms(r, "inbox", "+97254" + (1000000 + i), "Message " + i, Pim.START - i * 60000L);
        Pim.toBackupSettings(host, PHONE);
        Pim.tick(host, "Contacts");
        Pim.tick(host, "SMS");
        host.tap("p_settings_btn_backup");
        assertTrue(host.waitForActivity(SyncActivity.class, 20000) != null);
        host.back();
        host.tap("Stop backup");

        assertTrue(host.waitFor(() -> !(host.top() instanceof SyncActivity), 20000));
        int kept = host.server.items(PHONE, 8).size();
        host.run(5000);
        assertFalse(host.texts().contains("Backup report"));
        assertNull(host.service(SyncService.class));
        assertEquals(kept, host.server.items(PHONE, 8).size());
        assertTrue(kept < MESSAGES);
    }
}
