/*
 * Tracker contract: sends single events or an EventsMap, reports activity start and stop, and
 * inherits the tag constants.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

import android.app.Activity;

public interface ITracker extends ITrackerTags {
	int FIELD_SCREEN_NAME = 0;
	int FIELD_UID = 1;

	void send(IEvent event);
	void send(EventsMap map);
	
	void activityStart(Activity activity);
	void activityStop(Activity activity);
}
