package com.ibm.mce.sdk.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galravo.backup.ReceiversServices.FCM.DefFcmActionHandlerService;
import com.galravo.backup.ReceiversServices.FCM.FcmActionHandlerService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.util.Logger;

import java.util.Map;
import java.util.Set;

/**
 * Receives Firebase messages and hands those carrying an "alert" key to the SDK, the others to
 * the app's push command handler.
 */
public class FcmMessagingService extends FirebaseMessagingService{

	/** The copyright statement for this class file. */
	public static final String COPYRIGHT = "\n\n"
			+ "Licensed Materials - Property of IBM\n"
			+ "5725E28, 5725S01, 5725I03\n" + "\u00A9 Copyright IBM Corp. "
			+ "2017, ${YEAR}.\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure\n"
			+ "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	private static final String TAG = "FcmMessagingService";

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// Any failure is logged and swallowed so it never propagates out of the Firebase callback.
		try {
			super.onMessageReceived(message);
			// Process the message
			handleMessage(this.getApplicationContext(), message);
			if (!isMceMessage(message)) DefFcmActionHandlerService.startActionReceiver(this, message.toIntent().getExtras(), FcmActionHandlerService.class);
		} catch (Throwable t) {
			Logger.e(TAG, "Failed handleMessage", t);
		}
	}


	/**
	 * Processes an incoming message. The data entries are copied into an
	 * intent, which is forwarded to the SDK only if it contains an alert.
	 * 
	 * @param context
	 *            - callers context
	 * @param message
	 *            - the received remote message
	 */
	public static void handleMessage(Context context, RemoteMessage message) {
		// Without a channel id the device is not registered, and every message is dropped.
		if ((MceSdk.getRegistrationClient().getRegistrationDetails(context)).getChannelId() == null) {
			// We are not registered, ignore this event.
			return;
		}

		RemoteMessage.Notification notification = message.getNotification();

		// The notification part is optional; data-only messages log "NULL" for the body.
		Logger.d(TAG, "Message received: " + message.getFrom() +
				", " + message.getMessageId() +
				" , " + message.getMessageType() +
				" , " + ((notification!=null)?notification.getBody():"NULL"));

		Map<String,String> data = message.getData();
		// Process remote-push notification

		if (message.getData() != null) {
			Logger.d(TAG, "data size: " + data.size());

			// Log message data entries.
			Bundle extras = new Bundle();

			Set<String> keySet = data.keySet();
			// Every data entry is copied as a string extra, whether or not the message is
			// forwarded.
			for(String key:keySet){
				extras.putString(key, data.get(key));
				Logger.d(TAG, "Message data key " + key
						+ " = " + data.get(key));
			}

			// Forward message to SDK only if it was sent from MCE
			if (data.containsKey("alert")) {
				// Only messages whose data has an "alert" key are forwarded, the same test
				// isMceMessage uses. An empty data map forwards nothing.
				Intent i = new Intent();
				i.putExtras(extras);
				Logger.d(TAG,"Forwarding message to sdk");
				new DeliveryChannel();
				DeliveryChannel.handleReceivedMassages(context, i);
			}
		}
	}

	/**
	 * The function verifies if the remote message was sent from MCE
	 * @param message - the received remote message
	 * @return true if from mce, false otherwise
	 */
	public static boolean isMceMessage(RemoteMessage message) {
		// Mirrors the forwarding test in handleMessage; keep the two in step.
		if (message.getData() != null) {
			if (message.getData().containsKey("alert")) {
				// message was sent by MCE
				return true;
			}
		}
		return false;
	}
}
