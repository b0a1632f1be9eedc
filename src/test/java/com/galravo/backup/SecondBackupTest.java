package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;

/**
 * With the boarding's contacts-only selection a backup sends only contacts; after one contact is
 * edited, the next backup, started from the home grid, sends that contact alone.
 */
public class SecondBackupTest extends HostedTest {

    private static final String PHONE = "0541234567";

    @Test
    public void secondBackupSendsOnlyTheEditedContact() {
        ContentResolver r = host.app.getContentResolver();
        Pim.fill(r);
        Pim.toBackupSettings(host, PHONE);
        String report = Pim.backUp(host);
        assertTrue(report, report.contains("2 contacts"));
        assertEquals(2, host.server.items(PHONE, 1).size());
        assertEquals(0, host.server.items(PHONE, 2).size() + host.server.items(PHONE, 8).size());
        host.tap("dialog_leftButton");

        ContentValues v = new ContentValues();
        v.put(Phone.NUMBER, "+972549999999");
        assertEquals(1, r.update(ContactsContract.Data.CONTENT_URI, v, Phone.NUMBER + " = ?", new String[]{"+972541111111"}));

        host.tap("Home");
        host.tap("Backup");
        assertTrue(host.waitFor(() -> host.find("p_settings_btn_backup") != null, 20000));
        report = Pim.backUp(host);

        assertTrue(report, report.contains("1 contacts"));
        assertEquals(2, host.server.items(PHONE, 1).size());
        assertTrue(host.server.items(PHONE, 1).stream().anyMatch(c -> "+972549999999".equals(c.value("1:32"))));
    }
}
