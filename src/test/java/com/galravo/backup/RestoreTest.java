package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import java.util.List;

import host.Device;

import org.junit.Test;

/**
 * Restore from the home grid into emptied stores: contacts, the event with its reminder and
 * attendees, and the SMS come back field for field, with the SMS role taken for the restore and
 * handed back at its end.
 */
public class RestoreTest extends HostedTest {

    @Test
    public void restoreIntoEmptyStoresBringsEverythingBack() {
        ContentResolver r = host.app.getContentResolver();
        Pim.fill(r);
        List<String> before = Pim.all(r);
        Pim.toBackupSettings(host, "0541234567");
        Pim.tick(host, "Calendar");
        Pim.tick(host, "SMS");
        Pim.backUp(host);
        host.tap("dialog_leftButton");

        r.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        r.delete(CalendarContract.Events.CONTENT_URI, null, null);
        r.delete(Uri.parse("content://sms"), null, null);
        assertTrue(Pim.all(r).isEmpty());

        host.tap("Home");
        host.tap("Restore");
        Pim.tick(host, "Calendar");
        Pim.tick(host, "SMS");
        host.tap("OK");
        assertTrue(host.waitFor(() -> host.texts().contains("Restore report"), 30000));

        assertEquals(before, Pim.all(r));
        // the role goes back once the restore's service ends
        host.waitFor(() -> Device.SMS_APPS.size() == 3, 10000);
        assertEquals(List.of(Device.STOCK_SMS_APP, host.app.getPackageName(), Device.STOCK_SMS_APP), Device.SMS_APPS);
    }
}
