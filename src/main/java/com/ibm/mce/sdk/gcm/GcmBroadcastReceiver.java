package com.ibm.mce.sdk.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.util.Logger;

/**
 * Broadcast Receiver for GCM messages
 * 
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	/** The copyright statement for this class file. */
	public static final String COPYRIGHT = "\n\n"
			+ "Licensed Materials - Property of IBM\n"
			+ "5725E28, 5725S01, 5725I03\n" + "\u00A9 Copyright IBM Corp. "
			+ "2016, ${YEAR}.\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure\n"
			+ "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	private static final String TAG = "GcmBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent carries nothing to check and is ignored.
		if (intent == null)
			return;

		String from = null;
		if (intent.getExtras() != null) {
			from = intent.getExtras().getString("from");
		}

		// Messages without a "from" extra skip the sender check.
		if (from != null) {
			String senderIds = MceSdk.getRegistrationClient().getSenderId(context);
			// This is a substring test on the stored sender id string. For example, stored
			// "123,456" accepts a message from "456".
			if (senderIds.contains(from) == false) {
				// notification should not be handled by the sdk
				Logger.d(TAG, "Ignoring notification from " + from + " - not in "+senderIds);
				return;
			}
		}

		// Errors here are logged, not rethrown, so the receiver never fails.
		try {
			ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
			context.startService(intent.setComponent(comp));
		} catch (Throwable t) {
			Logger.e(TAG, "Unexpected Error", t);
		}
	}

}
