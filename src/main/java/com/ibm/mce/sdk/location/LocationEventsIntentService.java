/*
 * Sends location enter, exit and dwell events through EventsManager and retries failed sends
 * through an alarm-driven queue. sendLocationEvent tries an immediate send on a new thread; on
 * failure or a throwable it stores the event's type, id, name and timestamp as string extras in
 * LocationEventsQueueManger. When the queue fires, onQueueTrigger rebuilds the same event from
 * those extras and sends it again, using GeofenceUbBackOff to decide between returning the failure
 * and handing the event to EventsManager.addEvent. Each successful send is broadcast to feedback
 * receivers as a one-element JSON array.
 */
package com.ibm.mce.sdk.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.ibm.mce.sdk.SdkPreferences;
import com.ibm.mce.sdk.alarm.BackOff;
import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.api.OperationResult;
import com.ibm.mce.sdk.api.attribute.Attribute;
import com.ibm.mce.sdk.api.attribute.StringAttribute;
import com.ibm.mce.sdk.api.event.Event;
import com.ibm.mce.sdk.events.EventJson;
import com.ibm.mce.sdk.events.EventsManager;
import com.ibm.mce.sdk.queue.QueueManger;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.util.Logger;
import com.ibm.mce.sdk.wi.QueueAlarmListener;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Intent receiver class that sends scheduled location events, either enter, exit, or dwell events
 */
public class LocationEventsIntentService extends QueueAlarmListener {
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Examplesoft\n5725E28, 5725S01, 5725I03\n© Copyright Examplesoft 2016, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Examplesoft.\n\n";

  private static final String TAG = "@Location.@IntentService.@Events";

  /**
   * Extra keys that sendLocationEvent writes and onQueueTrigger reads back; the two must stay in
   * step.
   */
  private static final String TIMESTAMP_KEY = "timestamp";

  public static final String LOCATION_ID_KEY = "locationId";

  public static final String LOCATION_TYPE_KEY = "locationType";

  private static final String NAME_KEY = "name";

  public static final String CUSTOM_LOCATION_EVENT_TYPE = "custom";

  public static final String GEOFENCE_EVENT_TYPE = "geofence";

  public static final String LOCATION_ENTER_EVENT_NAME = "enter";

  public static final String LOCATION_EXIT_EVENT_NAME = "exit";

  public static final String LOCATION_DWELL_EVENT_NAME = "dwell";

  public static final String IBEACON_EVENT_TYPE = "ibeacon";

  public LocationEventsIntentService() {
    super(LocationEventsIntentService.class.getName());
  }

  @Override
  public void scheduleAlarms(Context context, AlarmManager alarmManager, PendingIntent alarmIntent, boolean forceSchedule) {
    long interval;
    // A forced schedule uses interval 0, so the alarm fires at the current elapsed time.
    // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
    if (forceSchedule) {
      interval = 0;
    } else {
      interval = getSchedulingInterval(context);
    }
    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
        alarmIntent);
    Logger.v(TAG, "scheduled with interval " + interval);
  }

  @Override
  public QueuedOperationResult onQueueTrigger(Context context, Map<String, String> extras) {
    Logger.v(TAG, "onQueueTrigger was called");
    if (extras != null) {
      String locationId = extras.get(LOCATION_ID_KEY);
      String locationType = extras.get(LOCATION_TYPE_KEY);
      String name = extras.get(NAME_KEY);
      // The timestamp was stored with String.valueOf, so parseLong restores the original
      // millisecond value and the retried event keeps its original time rather than the retry
      // time.
      long timestamp = Long.parseLong(extras.get(TIMESTAMP_KEY));
      Logger.v(TAG,
          "queue trigger: name = " + name + " , id = " + locationId + ", timstamp = " + timestamp);
      Event locationEvent = generateLocationEvent(locationType, locationId, name, timestamp);

      try {
        OperationResult result = EventsManager.sendEvent(context, locationEvent);
        if (result.isSuccess()) {
          broadcastLocationEvent(context, locationEvent);
          return new QueuedOperationResult(result.isSuccess());
        } else {

          // If the events interval is larger than the current back-off delay, the failure and HTTP
          // response are returned so the queue retries on its own schedule. Otherwise the event is
          // handed to addEvent and the queue item counts as done. For example, 300000 against a
          // back-off of 60000 returns the failure.
          if (SdkPreferences.getEventsInterval(context) > new GeofenceUbBackOff(context).getBackoffInMs()) {
            return new QueuedOperationResult(result.isSuccess(), result.getHttpResponse());
          } else {
            EventsManager.addEvent(context,locationEvent,false);
            return new QueuedOperationResult(true);
          }
        }
      } catch (Exception e) {
        Logger.e(TAG, "Failed to send location event", e);
        // A thrown exception reports failure, so the queued item is not treated as done.
        return new QueuedOperationResult(false);
      }
    } else {
      Logger.d(TAG, "wakeful trigger: extra = null");
      // Null extras carry no event to rebuild, so the item is reported as done and is not retried.
      return new QueuedOperationResult(true);
    }
   }

  public static void sendLocationEvent(final Context context, final String locationType,
      final String locationId, final String name) {
    // The send runs on a new thread, so the caller is not blocked by the network call.
    new Thread() {
      @Override
      public void run() {
        super.run();
        Logger.v(TAG, "task added with location id: " + locationId + " (" + name + ")");
        // The time is taken at the call and carried into the queue extras, so retries keep it.
        long timestamp = System.currentTimeMillis();
        Event locationEvent = generateLocationEvent(locationType, locationId, name, timestamp);

        try {
          OperationResult result = EventsManager.sendEvent(context, locationEvent);
          if (result.isSuccess()) {
            Logger.d(TAG, name + " event for location " + locationId + " was sent successfully");
            // update receiver(s) that send events was attempted.
            broadcastLocationEvent(context, locationEvent);

          } else {
            Logger.d(TAG, name + " event for location " + locationId + " send failed. Error is: " + result.getError() +
                ". Initiating backoff plan...");
            // add it to the queue manager for scheduled send
            Map<String, String> extrasMap = new HashMap<String, String>();
            extrasMap.put(LOCATION_TYPE_KEY, locationType);
            extrasMap.put(LOCATION_ID_KEY, locationId);
            extrasMap.put(NAME_KEY, name);
            extrasMap.put(TIMESTAMP_KEY, String.valueOf(timestamp));
            new LocationEventsQueueManger(context).add(new LocationEventsIntentService    (), extrasMap);
          }
        } catch (Throwable e) {
          Logger.d(TAG, name + " event for location " + locationId + " send failed. Error is: " + e +
              ". Initiating backoff plan...");
          // add it to the queue manager for scheduled send
          Map<String, String> extrasMap = new HashMap<String, String>();
          extrasMap.put(LOCATION_TYPE_KEY, locationType);
          extrasMap.put(LOCATION_ID_KEY, locationId);
          extrasMap.put(NAME_KEY, name);
          extrasMap.put(TIMESTAMP_KEY, String.valueOf(timestamp));
          new LocationEventsQueueManger(context).add(new LocationEventsIntentService    (), extrasMap);
        }
      }
    }
        .start();
  }

  @Override
  public QueueManger getQueueManger(Context context) {
    return new LocationEventsQueueManger(context);
  }

  /**
   * The location id becomes the event's only attribute; the event's type and name come from the
   * caller, such as the type and enter, exit or dwell constants above.
   */
  private static Event generateLocationEvent(String locationType, String locationId,
      String locationEventName, long timestamp) {

    // create an attribute for the location id
    StringAttribute locationIdAttribute = new StringAttribute(LOCATION_ID_KEY, locationId);

    // add the attribute as a list
    List<Attribute> eventAttributes = new LinkedList<Attribute>();
    eventAttributes.add(locationIdAttribute);

    // create the event and add it to the events set
    Event locationEvent = new Event(locationType, locationEventName, new Date(timestamp),
        eventAttributes, null, null);
    return locationEvent;
  }

  /**
   * Supplies a back-off schedule in minutes, growing from 1 to 20 across its seven entries.
   */
  private class GeofenceUbBackOff extends BackOff {

    GeofenceUbBackOff(Context context) {
      super(context);
    }

    @Override
    public String getClassName() {
      return "GeofenceUbBackOff";
    }

    @Override
    public long[] getBackOffTimeInMin() {
      return new long[]{1, 1, 1, 2, 5, 10, 20};
    }
  }

  @Override
  protected BackOff getBackoff(Context context) {
    return new GeofenceUbBackOff(context);
  }

  /**
   * Packs the single event as a JSON array under the "com.ibm.mce.sdk.EVENTS" key and broadcasts
   * SEND_EVENTS feedback. Exceptions are only logged, so a broadcast problem never changes the
   * send outcome.
   */
  public static void broadcastLocationEvent(Context context, Event locationEvent) {
    try {
      Bundle bundle = new Bundle();
      bundle.putString("com.ibm.mce.sdk.EVENTS", EventJson.toJSONArray(new Event[] {locationEvent}).toString());
      DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SEND_EVENTS, bundle, null);
    } catch (Exception e) {
      Logger.e(TAG, "Failed to broadcast send location event event", e);
    }
  }
  @Override
  public Class getJobClass(Context context) {
    return LocationEventsJob.class;
  }
}
