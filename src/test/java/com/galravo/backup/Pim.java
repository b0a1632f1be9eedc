package com.galravo.backup;

import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import host.Device;
import host.Host;

/**
 * Test helper: contacts, calendar events and SMS put into the device stand-ins as another app
 * would, and read back as rows of "column=value" text; and the backup settings screen.
 */
public final class Pim {

    /** An hour from now, whole minutes: the event's start. */
    public static final long START = (System.currentTimeMillis() / 60000 + 60) * 60000;

    private Pim() {
    }

    public static long contact(ContentResolver r, String given, String family, String phone, String email) {
        long raw = Device.contact(r, given, family, phone);
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        v.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        v.put(CommonDataKinds.Email.ADDRESS, email);
        v.put(CommonDataKinds.Email.TYPE, String.valueOf(CommonDataKinds.Email.TYPE_HOME));
        r.insert(ContactsContract.Data.CONTENT_URI, v);
        return raw;
    }

    /** An hour-long event at START with a reminder, a required attendee and an optional one. */
    public static long event(ContentResolver r, long calendar, String title, int minutes, String required, String optional) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendar);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.EVENT_LOCATION, "Clinic");
        v.put(CalendarContract.Events.DTSTART, START);
        v.put(CalendarContract.Events.DTEND, START + 3600000);
        v.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        v.put(CalendarContract.Events.HAS_ALARM, 1);
        v.put(CalendarContract.Events.HAS_ATTENDEE_DATA, 1);
        long event = ContentUris.parseId(r.insert(CalendarContract.Events.CONTENT_URI, v));
        v = new ContentValues();
        v.put(CalendarContract.Reminders.EVENT_ID, event);
        v.put(CalendarContract.Reminders.MINUTES, minutes);
        v.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        r.insert(CalendarContract.Reminders.CONTENT_URI, v);
        attendee(r, event, required, CalendarContract.Attendees.TYPE_REQUIRED);
        attendee(r, event, optional, CalendarContract.Attendees.TYPE_OPTIONAL);
        return event;
    }

    private static void attendee(ContentResolver r, long event, String email, int type) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Attendees.EVENT_ID, event);
        v.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
        v.put(CalendarContract.Attendees.ATTENDEE_TYPE, type);
        r.insert(CalendarContract.Attendees.CONTENT_URI, v);
    }

    /** The test's phone: two contacts, an event with a reminder and two attendees, an SMS received and one sent. */
    public static void fill(ContentResolver r) {
        contact(r, "Dana", "Levi", "+972541111111", "dana@example.com");
        contact(r, "Omer", "Cohen", "+972542222222", "omer@example.com");
        event(r, Device.calendar(r), "Dentist", 15, "doc@example.com", "nurse@example.com");
        sms(r, "inbox", "+972543333333", "See you at five", START - 7200000);
        sms(r, "sent", "+972543333333", "On my way", START - 3600000);
    }

    public static long sms(ContentResolver r, String box, String address, String body, long date) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("read", 1);
        return ContentUris.parseId(r.insert(Uri.parse("content://sms/" + box), v));
    }

    /** The rows of a store, each as "column=value" pairs of the columns named, sorted. */
    public static List<String> rows(ContentResolver r, Uri uri, String order, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = r.query(uri, columns, null, null, order)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++)
                    row.append(i == 0 ? "" : " ").append(columns[i]).append('=').append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** Everything a person would check after a restore: contacts with their fields, events with reminders and attendees, SMS. */
    public static List<String> all(ContentResolver r) {
        List<String> all = new ArrayList<>();
        all.addAll(rows(r, ContactsContract.Data.CONTENT_URI, "data1", "mimetype", "data1", "data2", "data3"));
        all.addAll(rows(r, CalendarContract.Events.CONTENT_URI, "title", "title", "eventLocation", "dtstart", "dtend", "allDay"));
        all.addAll(rows(r, CalendarContract.Reminders.CONTENT_URI, "minutes", "minutes", "method"));
        all.addAll(rows(r, CalendarContract.Attendees.CONTENT_URI, "attendeeEmail", "attendeeEmail", "attendeeType"));
        all.addAll(rows(r, Uri.parse("content://sms"), "body", "address", "body", "date", "type", "read"));
        return all;
    }

    /** A new number signed in; from boarding (declining every offer) to the backup settings screen. */
    public static void toBackupSettings(Host host, String phone) {
        SignIn.byPhone(host, phone);
        assertTrue(host.waitFor(() -> host.find("on_boarding_item_page_dismiss") != null, 20000));
        for (int i = 0; i < 4 && host.find("on_boarding_item_page_dismiss") != null; i++)
            host.tap("on_boarding_item_page_dismiss");
        assertTrue(host.waitFor(() -> host.find("p_settings_btn_backup") != null, 20000));
    }

    /** Taps Backup on the settings screen and waits for the sync's end report; its text. */
    public static String backUp(Host host) {
        host.tap("p_settings_btn_backup");
        assertTrue(host.activities() + "\n" + host.texts(), host.waitFor(() -> host.texts().contains("Backup report"), 30000));
        return host.texts();
    }

    /** Ticks or unticks a content type's row on the settings screen, as a finger on the row would. */
    public static void tick(Host host, String label) {
        host.tap((View) host.findText(label).getParent());
    }
}
