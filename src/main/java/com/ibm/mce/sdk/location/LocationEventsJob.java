/*
 * Turns queued location tasks into analytics events and sends them: the queue framework calls
 * onQueueTrigger with string extras, and the job builds an Event from them, sends it through
 * EventsManager and, on success, broadcasts it. The queue manager and backoff returned here are
 * what the framework uses to hold and retry these tasks, with GeofenceUbBackOff giving a short
 * retry schedule. When sending fails, the job either asks for a retry or parks the event in the
 * events store, depending on how the regular events interval compares with that backoff.
 */
package com.ibm.mce.sdk.location;

import android.content.Context;
import android.os.Bundle;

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
import com.ibm.mce.sdk.wi.QueueJob;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LocationEventsJob extends QueueJob {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Example Corp. 2018, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$

	private static final String TIMESTAMP_KEY = "timestamp";
	private static final String TAG = "@Location.@IntentService.@Events";
	private static final String NAME_KEY = "name";
	public static final String LOCATION_ID_KEY = "locationId";
	public static final String LOCATION_TYPE_KEY = "locationType";

	@Override
	protected QueueAlarmListener getListener() {
		return new LocationEventsIntentService();
	}

	@Override
	public QueueAlarmListener.QueuedOperationResult onQueueTrigger(Context context, Map<String, String> extras) {
		Logger.v(TAG, "onQueueTrigger was called");
		if (extras != null){
			String id = extras.get(LOCATION_ID_KEY);
			String locationType = extras.get(LOCATION_TYPE_KEY);
			String name = extras.get(NAME_KEY);
			String timeStampAsString = extras.get(TIMESTAMP_KEY);
			if (locationType != null && id != null && name != null && timeStampAsString != null){
				long timeStamp;
				try {
					// A timestamp that is not a base-10 long, such as "abc", is treated like
					// missing data: logged and ended with true instead of being retried.
					timeStamp = Long.parseLong(timeStampAsString);
				} catch (Exception e){
					Logger.e(TAG, "Failed to parse timestamp", e);
					return new QueueAlarmListener.QueuedOperationResult(true);
				}

				Logger.v(TAG, "queue trigger: name = " + name + " , id = " + id + ", timstamp = " + timeStamp);

				Event locationEvent = generateLocationEvent(locationType, id, name, timeStamp);
				try {
					OperationResult res = EventsManager.sendEvent(context, locationEvent);

					if (res.isSuccess()){
						broadcastLocationEvent(context, locationEvent);
						return new QueueAlarmListener.QueuedOperationResult(res.isSuccess());
					} else {
						// Retry through the queue only when the regular events interval is longer
						// than the short backoff's delay in milliseconds; otherwise the regular
						// events upload would come no later, so the event goes to the events store
						// and the task ends.
						if (SdkPreferences.getEventsInterval(context) > new GeofenceUbBackOff(context).getBackoffInMs()){
							return new QueueAlarmListener.QueuedOperationResult(res.isSuccess(), res.getHttpResponse());
						} else {
							// keep the event in the events store and remove the task from the queue.
							EventsManager.addEvent(context, locationEvent, false);
							return new QueueAlarmListener.QueuedOperationResult(true);
						}
					}
				} catch (Exception e){
					// An exception while sending returns false, unlike the parse and missing-data
					// cases, so this outcome is reported as a failure.
					Logger.e(TAG, "Failed to send location event", e);
					return new QueueAlarmListener.QueuedOperationResult(false);
				}
			} else {

				return new QueueAlarmListener.QueuedOperationResult(true);
			}
		} else {
			Logger.d(TAG, "wakeful trigger: extra = null");
			return new QueueAlarmListener.QueuedOperationResult(true);
		}
	}

	@Override
	public QueueManger getQueueManger(Context context) {
		return new LocationEventsQueueManger(context);
	}

	/**
	 * The event's type and name come from the extras, its date from the millisecond timestamp, and
	 * the location id is its only attribute.
	 */
	private static Event generateLocationEvent(String locationType, String id, String name, long timeStamp) {
		Attribute attribute = new StringAttribute(LOCATION_ID_KEY, id);
		List<Attribute> attributes = new LinkedList<Attribute>();
		attributes.add(attribute);

		Event event = new Event(locationType, name, new Date(timeStamp), attributes, null, null);
		return event;
	}

	@Override
	protected BackOff getBackoff(Context context) {
		return new GeofenceUbBackOff(context);
	}

	private class GeofenceUbBackOff extends BackOff{
		/*
		 * short backoff used for retrying location events.
		 */
		GeofenceUbBackOff(Context context){
			super(context);
		}

		@Override
		public long[] getBackOffTimeInMin() {
			// Retry delays in minutes, rising from 1 to 20, which keeps location events retried
			// far more often than a long upload interval would.
			long[] backoffs = new long[7];
			backoffs[0] = 1;
			backoffs[1] = 1;
			backoffs[2] = 1;
			backoffs[3] = 2;
			backoffs[4] = 5;
			backoffs[5] = 10;
			backoffs[6] = 20;

			return backoffs;
		}

		@Override
		public String getClassName() {
			return "GeofenceUbBackOff";
		}
	}

	/**
	 * Wraps the single event in a one-element JSON array under the events key and broadcasts it;
	 * any exception is only logged, so a failed broadcast never changes the result onQueueTrigger
	 * returns.
	 */
	public static void broadcastLocationEvent(Context context, Event event) {
		try {
			Bundle params = new Bundle();
			params.putString("com.ibm.mce.sdk.EVENTS", EventJson.toJSONArray(new Event[] { event }).toString());

			DeliveryChannel.broadcastFeedback(context, Constants.Feedback.BroadcastAction.SEND_EVENTS, params, null);
		} catch (Exception e) {
			com.ibm.mce.sdk.util.Logger.e(TAG, "Failed to broadcast send location event event", e);
		}
	}
}
