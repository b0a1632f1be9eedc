/*
 * Gives location event jobs a queue manager backed by one shared LocationEventsTasksQueue, created
 * lazily on first request and reused by every manager after that.
 */
package com.ibm.mce.sdk.location;

import android.content.Context;

import com.ibm.mce.sdk.queue.QueueManger;

public class LocationEventsQueueManger extends QueueManger {

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n5725E28, 5725S01, 5725I03\n\u00a9 Copyright Example Corp. 2016, ${YEAR}.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n"; //$NON-NLS-1$

	private static LocationEventsTasksQueue letqInstance = null;

	/**
	 * Synchronized so concurrent first calls create only one queue; the context passed on that
	 * first call is the one the queue is built with.
	 */
	public static final synchronized LocationEventsTasksQueue getLocationEventsQueue(Context context){
		if (letqInstance == null){
			letqInstance = new LocationEventsTasksQueue(context);
		}

		return letqInstance;
	}


	public LocationEventsQueueManger(Context context) {
		super(context, getLocationEventsQueue(context));
	}
}
