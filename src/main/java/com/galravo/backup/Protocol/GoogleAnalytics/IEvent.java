/*
 * Base event contract; getEventType returns one of the five codes declared here.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

public interface IEvent {
	int EVENT_TYPE_SIMPLE_EVENT = 0;
    int EVENT_TYPE_CAMPAIGN = 1;
    int EVENT_TYPE_CUSTOM_EVENT = 2;
    int EVENT_TYPE_PAYMENT = 3;
    int EVENT_TYPE_TIMING = 4;

    int getEventType();
}
