/*
 * Stand-in for the phone's calendar provider (CalendarContract, authority com.android.calendar),
 * which Robolectric does not have: calendars, events (read with their calendar's time zone),
 * reminders and attendees. Deleting an event deletes its reminders and attendees.
 */
package standin.device;

public class CalendarProvider extends StandInProvider {

    public static final String AUTHORITY = "com.android.calendar";

    public CalendarProvider() {
        super("standin_calendar.db",
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " calendar_displayName TEXT, account_name TEXT, account_type TEXT,"
                        + " calendar_timezone TEXT)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
                        + " title TEXT, eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER,"
                        + " eventTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0,"
                        + " hasAlarm INTEGER NOT NULL DEFAULT 0, hasAttendeeData INTEGER NOT NULL DEFAULT 0,"
                        + " rrule TEXT, deleted INTEGER NOT NULL DEFAULT 0)",
                "CREATE VIEW events_view AS SELECT events.*, calendars.calendar_timezone AS calendar_timezone"
                        + " FROM events LEFT JOIN calendars ON calendars._id = events.calendar_id",
                "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                        + " minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                        + " attendeeName TEXT, attendeeEmail TEXT, attendeeType INTEGER)",
                "CREATE TRIGGER event_deleted AFTER DELETE ON events BEGIN"
                        + " DELETE FROM reminders WHERE event_id = OLD._id;"
                        + " DELETE FROM attendees WHERE event_id = OLD._id; END");
        path("calendars", "calendars", null);
        path("events", "events", "events_view");
        path("reminders", "reminders", null);
        path("attendees", "attendees", null);
    }
}
