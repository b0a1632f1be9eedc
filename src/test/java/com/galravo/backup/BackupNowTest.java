package com.galravo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import standin.server.BackupServer.Stored;

/** Back up now from the backup settings: contacts, calendar and SMS, as the Monitor lists them, reach the server; an edited event goes again. */
public class BackupNowTest extends HostedTest {

    private static final String PHONE = "0541234567";

    @Test
    public void contactsAnEventAndSmsReachTheServer() {
        ContentResolver r = host.app.getContentResolver();
        Pim.fill(r);

        Pim.toBackupSettings(host, PHONE);
        Pim.tick(host, "Calendar");
        Pim.tick(host, "SMS");
        String report = Pim.backUp(host);

        assertTrue(report, report.contains("2 contacts") && report.contains("1 calendar items") && report.contains("2 SMS"));
        assertEquals(11, host.server.settings(PHONE));
        assertEquals(Set.of("Dana Levi +972541111111 dana@example.com", "Omer Cohen +972542222222 omer@example.com"),
                values(host.server.items(PHONE, 1), "31:0", "32:0", "1:32", "6:1"));
        assertEquals(Set.of("Dentist Clinic 15 doc@example.com; nurse@example.com;"),
                values(host.server.items(PHONE, 2), "SUB:0", "LOC:0", "RDEF:RRT", "ATT:AR", "ATT:AO"));
        assertEquals(Set.of("Inbox +972543333333 See you at five 1", "SentItems null On my way 1"),
                values(host.server.items(PHONE, 8), "FL", "AF", "BD", "FLG"));

        // the edited event goes again, and the cache the next backup compares with keeps its hour
        host.tap("dialog_leftButton");
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.TITLE, "Dentist again");
        assertEquals(1, r.update(CalendarContract.Events.CONTENT_URI, v, null, null));
        host.tap("Home");
        host.tap("Backup");
        assertTrue(host.waitFor(() -> host.find("p_settings_btn_backup") != null, 20000));
        report = Pim.backUp(host);
        assertTrue(report, report.contains("1 calendar items"));
        assertEquals(Set.of("Dentist again"), values(host.server.items(PHONE, 2), "SUB:0"));
        try (SQLiteDatabase cache = SQLiteDatabase.openDatabase(host.app.getDatabasePath("cashedTables.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY); Cursor dates = cache.rawQuery("SELECT sDate, eDate FROM Meeting", null)) {
            assertTrue(dates.moveToFirst());
            assertEquals(Pim.START, dates.getLong(0));
            assertEquals(Pim.START + 3600000, dates.getLong(1));
        }
    }

    /** Each stored item as the values of its fields, joined by spaces. */
    private static Set<String> values(List<Stored> items, String... fields) {
        Set<String> out = new TreeSet<>();
        for (Stored item : items) {
            StringBuilder s = new StringBuilder();
            for (String field : fields)
                s.append(s.length() == 0 ? "" : " ").append(item.value(field));
            out.add(s.toString());
        }
        return out;
    }
}
