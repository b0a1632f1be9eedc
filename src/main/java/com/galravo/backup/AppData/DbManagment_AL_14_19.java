/*
 * Backs calendar meetings up from the Android calendar provider and restores them into it, using
 * the CalendarContract URIs and columns. getCalendarID picks the target calendar from the
 * configured account name, type and display name, and skips ids returned by
 * getUnSupportedCalendarIds. processVItem_Meeting writes into the calendar held in calendarID and
 * refuses to run when that id is negative. For reading, getCalendarCursors returns event, reminder
 * and attendee cursors sorted by event id, and fillVItemMeetingBody is called per event row,
 * walking the reminder cursor forward in step with the events. Local IDs carry the event id in the
 * upper 32 bits and a recurrence id in the lower 32 bits, and both directions rely on that layout.
 */
package com.galravo.backup.AppData;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.galravo.backup.AppData.Vitems.VItem;
import com.galravo.backup.AppData.Vitems.VItemException;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.AppLogic.Motorola_XT910;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;

public class DbManagment_AL_14_19 extends DbManagment_AL_5_10{
  /**
   * Columns read by the event query; fillVItemMeetingBody looks each column up by name on this
   * cursor, so any column it reads must stay in this list.
   */
  private final static String meetingsProjection[] = {
    CalendarContract.Events._ID, CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION,
    CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.CALENDAR_TIME_ZONE, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.ALL_DAY, 
    CalendarContract.Events.HAS_ALARM, CalendarContract.Events.HAS_ATTENDEE_DATA, CalendarContract.Events.RRULE, CalendarContract.Events.DELETED, CalendarContract.Events.CALENDAR_ID
  };
  @Override
  protected boolean hasCalendars(ContentResolver contResolver)
  {
    Cursor cursor = null;
    try
    {
      // Counts every calendar row, then subtracts those whose display name isIgnoredCalendar
      // rejects; e.g. 3 rows with 1 ignored leaves 2 and returns true.
      cursor = contResolver.query(Uri.parse("content://com.android.calendar/calendars"), new String[] { "_id", "calendar_displayName" },
      null, null, "_id ASC");

      if(cursor == null)
        return false;
      int size = cursor.getCount();
      while(cursor.moveToNext())
        if(isIgnoredCalendar(cursor.getString(1)))
          --size;
         
      return size > 0;
    } catch(SecurityException e)
    {
      // Rethrown so that a missing calendar permission reaches the caller instead of reading as
      // having no calendars.
      throw e;
    } catch(Exception e)
    {
      BackupLog.log(Level.SEVERE, DbManagment.class, "getCalendarID", "Unable to retrieve calendar ID", e); 
    } finally
    { 
      if(cursor != null)
        cursor.close(); 
    }
    return false;
  }
  @Override
  protected int getCalendarID(ContentResolver contResolver)
  {
    // In all-calendars mode no lookup is done and 1 is returned as the id.
    if(mIsWorkWithAllCalendars)
      return 1;
    Cursor cursor = null;
    Uri calendars = Uri.parse("content://com.android.calendar/calendars");
    // Builds the WHERE clause from the configured values; e.g. account name 'a', no type and
    // display name 'b' gives account_name = 'a' AND calendar_displayName = 'b', and with no
    // account name or type only account_name IS NULL is tested.
    final StringBuilder select = new StringBuilder("");
    if (GProp.platformConfig.getCalendarAccountName() != null){
        select.append(CalendarContract.Calendars.ACCOUNT_NAME);
        select.append(" = '");
        select.append(GProp.platformConfig.getCalendarAccountName());
        select.append("'");

        if (GProp.platformConfig.getCalendarAccountType() != null){
            select.append(" AND ");
            select.append(CalendarContract.Calendars.ACCOUNT_TYPE);
            select.append(" = '");
            select.append(GProp.platformConfig.getCalendarAccountType());
            select.append("'");
        }
    } else if (GProp.platformConfig.getCalendarAccountType() != null){
        select.append(CalendarContract.Calendars.ACCOUNT_TYPE);
        select.append(" = '");
        select.append(GProp.platformConfig.getCalendarAccountType());
        select.append("'");
    }
    else
    {
        select.append(CalendarContract.Calendars.ACCOUNT_NAME);
        select.append(" IS NULL ");
    }

    if (GProp.platformConfig.getCalendarDisplayName() != null) {
        select.append(" AND ");
        select.append(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
        select.append(" = '");
        select.append(GProp.platformConfig.getCalendarDisplayName());
        select.append("'");
    }

    
    ArrayList<String> unSupportedCalendars = getUnSupportedCalendarIds();
    try
    {
      cursor = contResolver.query(calendars, new String[] { "_id", "account_name", "account_type", "calendar_displayName" }, 
        select.toString(), null, "_id ASC");

      // Returns the first matching id, in ascending order, that is not in the unsupported list.
      // Running out of rows yields -1 when calendars are hidden until an account exists and 0
      // otherwise. Any non-security error falls through to -1.
      do{
        if (!cursor.moveToNext())
          return GProp.platformConfig.isToHideCalendarUntilThereAccount() ? -1 : 0;
        final int calId = cursor.getInt(0);
        if((unSupportedCalendars== null) || !unSupportedCalendars.contains (String.valueOf(calId)))
           return calId;
      } while(true);
    } catch(SecurityException e)
    {
      throw e;
    } catch(Exception e)
    {
      BackupLog.log(Level.SEVERE, DbManagment.class, "getCalendarID", "Unable to retrieve calendar ID", e);
    } finally
    { 
      if(cursor != null)
        cursor.close();
    }
    return -1;
  }
  @Override
  protected ArrayList<String> getUnSupportedCalendarIds(){
		final ArrayList<String> calendarIdsToRemove = new ArrayList<String>();
      Cursor cursor = null;
      try {
          // Queries every column of every calendar and collects, as strings, the _id of each row
          // whose trimmed name column is listed in mUnsupportedCalendarNames.
          cursor = context.getContentResolver().query(
                  CalendarContract.Calendars.CONTENT_URI,
                  null,
                  null,
                  null,
                  null);

          while(cursor.moveToNext())
          {
              String calendarName = cursor.getString(cursor.getColumnIndex("name"));
              if ((calendarName != null) && mUnsupportedCalendarNames.contains(calendarName.trim()))
            	  calendarIdsToRemove.add(cursor.getString(cursor.getColumnIndex("_id")));
          }
      } catch (Exception e){
          // On failure the ids gathered so far are returned, so the caller gets a list, possibly
          // empty, rather than null.
          BackupLog.log(Level.WARNING, "Unable to resolve supported calendars", e);
      } finally {
          if (cursor != null) cursor.close();
      }
      return calendarIdsToRemove;
  }     
  /**
   * Queries the events in the given date range together with all reminders and attendees
   * 
   * @param contResolver
   *       resolver used for the queries
   * @param startDate
   *       events must start after this time
   * @param endDate
   *       events must end before this time
   *       
   * @return   
   *       cursors of events [0], reminders [1] (may be null) and attendees [2]
   */
  @Override
  public Cursor[] getCalendarCursors(ContentResolver contResolver, long startDate, long endDate)
  {
    final Cursor[] outVitems = new Cursor[4];
    final String composedIds = composeCalendarIdsQuery();
    // Keeps events strictly inside the range that are not deleted, limited to one calendar unless
    // all calendars are used. Sorting by _ID matches the reminder and attendee cursors sorted by
    // EVENT_ID, which lets fillVItemMeetingBody merge them in one forward pass.
    outVitems[0] = contResolver.query(CalendarContract.Events.CONTENT_URI, meetingsProjection, CalendarContract.Events.DTSTART + " > " + startDate + // date range
        " AND " + CalendarContract.Events.DTEND + " < " + endDate + (mIsWorkWithAllCalendars ? "" : " AND " + CalendarContract.Events.CALENDAR_ID + " = " + Integer.toString(getCalendarID())) + (GProp.platformConfig instanceof Motorola_XT910 ? " AND "
        + CalendarContract.Events.DELETED + " = 0" : "") + " AND " + CalendarContract.Events.DELETED + " = 0" + // no deleted
        (composedIds == null ? "" : " AND " + composedIds)
        , null, CalendarContract.Events._ID + (mIsWorkWithAllCalendars ? "," + CalendarContract.Events.CALENDAR_ID : "") + " ASC");
    try
    {
      // A failing reminder query is only logged and leaves slot 1 null, which fillVItemMeetingBody
      // treats as no reminders; the event and attendee queries have no such guard.
      outVitems[1] = contResolver.query(CalendarContract.Reminders.CONTENT_URI, null, null, null, CalendarContract.Reminders.EVENT_ID + " ASC");
    } catch(Exception e)
    {
      BackupLog.log(Level.WARNING, "Unable to query reminder", e); 
    }
    outVitems[2] = contResolver.query(CalendarContract.Attendees.CONTENT_URI, null, null, null, CalendarContract.Attendees.EVENT_ID + " ASC");
    return outVitems;
  }

  @Override
  protected boolean processVItem_Meeting(ContentResolver contResolver, VItem vItem)  throws VItemException
  {
    if(calendarID < 0)
    {
      BackupLog.log(Level.SEVERE, DbManagment.class, "processVItem_Meeting", "No compatible calendar to insert data, calendarID = " + calendarID);
      return false;
    }
    BackupLog.log(Level.INFO, DbManagment.class, "processVItem_Meeting", "VItem:\n" + vItem.toString());
    final VItem.Meeting vMeeting = (VItem.Meeting) vItem.getBodyToken();
    final ContentValues contVals = new ContentValues(20);
    final DBconstans.ActionType action = vItem.getActionType();
    final long vItemID = vItem.getLocalID();
    try
    {
      // The event id sits in the upper 32 bits of the local ID; e.g. 21474836485 >>> 32 gives 5.
      int eventID = (int)(vItemID >>> 32);
      if(action != DBconstans.ActionType.Insert)
      {
        // Reminders and attendees are cleared for updates and deletes alike, so the rows written
        // below replace the old ones rather than adding to them. A failure here is logged and
        // processing goes on.
        try
        {
          // clear all previous data attached to that event
          contResolver.delete(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.EVENT_ID + " = " + eventID, null);
          contResolver.delete(CalendarContract.Attendees.CONTENT_URI, CalendarContract.Attendees.EVENT_ID + " = " + eventID, null);
        } catch(Exception e)
        {
          BackupLog.log(Level.SEVERE, DbManagment.class, "processVItem_Meeting", "Unable to delete url with event id: " + eventID);
        }
        if(action == DBconstans.ActionType.Delete)
        {
            // Deletes the event row itself and returns, so nothing below runs for a delete.
            contResolver.delete(Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, Integer.toString(eventID)), null, null);
        return true;
        }
      }

      contVals.put(CalendarContract.Events.CALENDAR_ID, calendarID); // set the event in the appropriate calendar
      contVals.put(CalendarContract.Events.TITLE, vMeeting.subject != null ? ValidateValueData(vMeeting.subject) : "");
      contVals.put(CalendarContract.Events.EVENT_LOCATION, vMeeting.location != null ? ValidateValueData(vMeeting.location) : "");
      contVals.put(CalendarContract.Events.DESCRIPTION, vMeeting.description != null ? ValidateValueData(vMeeting.description) : "");
      final TimeZone timeZone = TimeZone.getDefault();
      // All-day times are shifted by the default zone's raw offset, plus DST savings when in
      // effect, and stored with a UTC zone. For example, at UTC+2 without DST a start of 22:00 UTC
      // becomes 00:00 UTC. fillVItemMeetingBody subtracts the same amount when reading.
      contVals.put(CalendarContract.Events.DTSTART, vMeeting.isAllDayEvent ? vMeeting.startDate.getTime() + (timeZone.getRawOffset() + (timeZone.inDaylightTime(vMeeting.startDate) ? timeZone.getDSTSavings() : 0)) : vMeeting.startDate.getTime());
      contVals.put(CalendarContract.Events.DTEND, vMeeting.isAllDayEvent ? vMeeting.endDate.getTime() + (timeZone.getRawOffset() + (timeZone.inDaylightTime(vMeeting.endDate) ? timeZone.getDSTSavings() : 0)) : vMeeting.endDate.getTime());
      contVals.put(CalendarContract.Events.EVENT_TIMEZONE, (vMeeting.isAllDayEvent ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault()).getID());
      contVals.put(CalendarContract.Events.ALL_DAY, vMeeting.isAllDayEvent ? 1 : 0);
      contVals.put(CalendarContract.Events.HAS_ALARM, vMeeting.hasReminders() ? 1 : 0);
      setAttendeeDataExist(contVals, vMeeting);

        Uri uri = null;
        if(action == DBconstans.ActionType.Insert)
        {
          uri = contResolver.insert(CalendarContract.Events.CONTENT_URI, contVals);
          // The new event id is the last path segment of the returned URI. It goes into the upper
          // 32 bits of the local ID and leaves the recurrence part 0.
          eventID = Integer.parseInt(uri.getLastPathSegment());
          vItem.setLocalID(Long.parseLong(uri.getLastPathSegment()) << 32);
        }else
        {
          uri = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, Integer.toString(eventID));
          contResolver.update(uri, contVals, null, null);  //update the data
        }
        BackupLog.log(Level.INFO, DbManagment.class, "processVItem_Meeting", "Uri: " + uri);
        final int createdEventId = Integer.parseInt(uri.getLastPathSegment());
        // set vMeeting reminders
        for(String key : reminderPrefsMap.keySet())
        {
          // Each key of reminderPrefsMap names a reminder kind whose map value is the provider
          // METHOD. A value of -1 means the meeting has no reminder of that kind, and a failing
          // insert skips only that reminder.
          final int value = vMeeting.getReminderTime(key, "RRT");
          if(value == -1)
            continue;
          try
          {
            ContentValues reminderValues = new ContentValues(3);
            reminderValues.put(CalendarContract.Reminders.EVENT_ID, createdEventId);
            reminderValues.put(CalendarContract.Reminders.METHOD, reminderPrefsMap.get(key));
            reminderValues.put(CalendarContract.Reminders.MINUTES, value);
            contResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues);
          } catch(Exception e)
          {
            BackupLog.log(Level.SEVERE, DbManagment.class, "processVItem_Meeting", "Unable to set reminder " + key + " of event: " + vMeeting, e);
          }
        }
        // Attendees are written last, against the event id, which for an insert is the newly
        // created one.
        processAttendees(contResolver, vMeeting, eventID);
      return true;
    } catch(Exception e)
    {
      // Any other failure, including one from inserting, updating or deleting the event row,
      // returns false.
      BackupLog.log(Level.SEVERE, DbManagment.class, "processVItem_Meeting", "Unable to add Meeting record to database ", e);
      return false;
    }
  }
  @Override
  public VItem fillVItemMeetingBody(Cursor[] cursor)
  {
    try
    {
      // Reads the current row of the event cursor, so the caller must already have positioned
      // cursor[0] on a row.
      final int eventID = cursor[0].getInt(cursor[0].getColumnIndex(CalendarContract.Events._ID));
      if(eventID > Integer.MAX_VALUE)
        throw new Exception("Event id must be less or equal " + Integer.MAX_VALUE);
      VItem.Meeting meeting = new VItem.Meeting(cursor[0].getString(cursor[0].getColumnIndex(CalendarContract.Events.TITLE)), new Date(cursor[0].getLong(cursor[0].getColumnIndex(CalendarContract.Events.DTSTART))),
          new Date(cursor[0].getLong(cursor[0].getColumnIndex(CalendarContract.Events.DTEND))));
      meeting.location = cursor[0].getString(cursor[0].getColumnIndex(CalendarContract.Events.EVENT_LOCATION));
      meeting.description = cursor[0].getString(cursor[0].getColumnIndex(CalendarContract.Events.DESCRIPTION));
      meeting.timeZone = cursor[0].getInt(cursor[0].getColumnIndex(CalendarContract.Events.CALENDAR_TIME_ZONE));
      meeting.timeZoneLocation = cursor[0].getString(cursor[0].getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE));
      boolean isAllDayEvent = cursor[0].getInt(cursor[0].getColumnIndex(CalendarContract.Events.ALL_DAY)) == 0 ? false : true;
      meeting.isAllDayEvent = isAllDayEvent;
      if(isAllDayEvent)
      {
    	  final TimeZone timeZone = TimeZone.getDefault();
        // Reverses the all-day shift made when writing by subtracting the default zone's raw
        // offset plus any DST savings.
        meeting.startDate = new Date(meeting.startDate.getTime() - (timeZone.getRawOffset() + (timeZone.inDaylightTime(meeting.startDate) ? timeZone.getDSTSavings() : 0)));
        meeting.endDate = new Date(meeting.endDate.getTime() - (timeZone.getRawOffset() + (timeZone.inDaylightTime(meeting.endDate) ? timeZone.getDSTSavings() : 0)));
      }
      boolean hasAlarm = cursor[0].getInt(cursor[0].getColumnIndex(CalendarContract.Events.HAS_ALARM)) == 0 ? false : true;
      setAttendeeDataExist(cursor[0], meeting);
      // A row with an RRULE uses its own _ID as the recurrence id, and any other row uses 0; the
      // value fills the lower 32 bits of the returned local ID.
      final long recurrenceID = (cursor[0].getString(cursor[0].getColumnIndex(CalendarContract.Events.RRULE)) != null ? cursor[0].getInt(cursor[0].getColumnIndex(CalendarContract.Events._ID)) : 0);
      if(recurrenceID > Integer.MAX_VALUE)
        throw new Exception("Recurrence ID id must be less or equal " + Integer.MAX_VALUE);
      // fill reminders
      boolean hasMoreElements = hasAlarm && (cursor[1] != null);
      // When called again for the same event id as last time, the reminder cursor moves back by
      // lastReminderCursorIndex steps so the same reminders are read again. The count is cleared
      // only if that move succeeds.
      if(hasMoreElements && (eventID == lastEventId))
      {
        hasMoreElements = cursor[1].move(-lastReminderCursorIndex); 
        if(hasMoreElements)
          lastReminderCursorIndex = 0;
      }
      // Merge walk over reminders sorted by EVENT_ID. It reads the current row first, skips ids
      // below this event, applies matching ones and stops at the first higher id, leaving that row
      // for the next event. E.g. for event 5, reminder rows 3, 5, 5, 7 skip 3, apply two and stop
      // at 7.
      while(hasMoreElements)
      {
        final int oldEventId = cursor[1].getInt(cursor[1].getColumnIndex(CalendarContract.Reminders.EVENT_ID));
        if(oldEventId > eventID) // reached next event
          break;
        else if(oldEventId < eventID) //means that record match no event in events query. Should be reached for Deleted events
        {
          //swallow that reminder
        }else
        {
            try
            {
              // The provider METHOD is mapped back to a reminder key through
              // reminderPrefsInverseMap, and MINUTES becomes that reminder's time.
              meeting.setReminderTime(reminderPrefsInverseMap.get(cursor[1].getInt(cursor[1].getColumnIndex(CalendarContract.Reminders.METHOD))), "RRT", cursor[1].getInt(cursor[1].getColumnIndex(CalendarContract.Reminders.MINUTES)));
            } catch(Exception e)
            {
              BackupLog.log(Level.SEVERE, DbManagment.class, "fillVItemMeetingBody", "Unable to set reminder upon vMeeting\n" + meeting, e);
            }
        }
        hasMoreElements = cursor[1].moveToNext();
        // Counts steps taken while the last seen event differs from this one; the rewind above
        // moves back over this count.
        if(hasMoreElements && (lastEventId != eventID) && (lastEventId != -1))
          ++lastReminderCursorIndex;
      }
      try
      {
        // An attendee lookup failure is logged, and the meeting is still returned.
        if(meeting.hasAttendeeData)
          fillAttendeeData(cursor[2], meeting, eventID);
      }catch(Exception e)
      {
        BackupLog.log(Level.SEVERE, "Unable to retrieve attendee information: " + meeting + "\nCursor: " + cursor[2] + "\nCurosorSize: " + (cursor[2] != null ? cursor[2].getCount() : "NULL"), e);
      }
      // Remembered so that the next call can detect the same event and rewind the reminders.
      lastEventId = eventID;
      // Packs the event and recurrence ids; e.g. event 5 with an RRULE gives (5 << 32) | 5 =
      // 21474836485.
      return new VItem(meeting, ((long) eventID << 32) | recurrenceID);
    } catch(Exception e)
    {
      BackupLog.log(Level.SEVERE, DbManagment.class, "fillVItemMeetingBody", "VMeeting creation error\n", e);
    }
    // Any failure while building the meeting returns the shared damaged marker instead of null.
    return Monitor.damagedVItem;
  }
}
