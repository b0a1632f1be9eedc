package com.ibm.mce.sdk.fcm;

import android.content.Context;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.MceSdkConfiguration;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.registration.DeliveryChannelImpl;
import com.ibm.mce.sdk.registration.RegistrationClientImpl;
import com.ibm.mce.sdk.util.Logger;

/**
 * Implementation of DeliveryChannel interface via FCM.
 */
public class FcmDeliveryChannel extends DeliveryChannelImpl {
	/** The copyright statement for this class file. */
	public static final String COPYRIGHT = "\n\n"
			+ "Licensed Materials - Property of IBM\n"
			+ "5725E28, 5725S01, 5725I03\n" + "\u00A9 Copyright IBM Corp. "
			+ "2017, ${YEAR}.\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure\n"
			+ "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	private static final String TAG = "FcmDeliveryChannel";

	/** {@inheritDoc} */
	@Override
	public void initializeApplication(Context context) {
		// Firebase is initialized here and again in initializeChannel, so it is set up whichever
		// of the two entry points runs.
		super.initializeApplication(context);
		FirebaseApp.initializeApp(context);
	}

	/** {@inheritDoc} */
	@Override
	public void initializeChannel(Context context,
								  MceSdkConfiguration sdkConfiguration) {
		FirebaseApp.initializeApp(context);

		RegistrationClientImpl registrationClient = (RegistrationClientImpl) MceSdk
				.getRegistrationClient();

		// Only the app key is required; a null sender id is stored as it is.
		if (sdkConfiguration.getAppKey() == null) {
			// The FCM App Key is not available, don't continue with init
			Logger.e(TAG, "FCM app key is not available");
			throw new IllegalArgumentException("Init Process: Couldn't determine FCM AppKey." +
					" Verify that you have a correct MceConfig.json");
		}

		// The SDK version is stored even on Android versions that skip storing the key and sender
		// id below.
		registrationClient.setRegisteredSdkVer(context, MceSdk.getSdkVerNumber());

		// Below API level 8 neither the app key nor the sender id is stored; only a warning is
		// logged.
		if (Build.VERSION.SDK_INT >= 8) {
			registrationClient.setAppKey(context, sdkConfiguration.getAppKey());
			registrationClient.setSenderId(context, sdkConfiguration.getSenderId());

			Logger.d(TAG, "Initialized FCM properties");

		} else {
			Logger.w(TAG,"Android version" + Build.VERSION.SDK_INT+ " is not supported.");
		}
	}

	/** {@inheritDoc} */
	@Override
	public  String getRegistrationIdInternal(Context context){

		// The token can be null while Firebase has not produced one yet; callers get an empty
		// string instead of null.
		String fcmTokenId = FirebaseInstanceId.getInstance().getToken();
		Logger.d(TAG, "FCM Token found: " + fcmTokenId);

		return fcmTokenId  == null?"":fcmTokenId ;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isReRegistrationNeeded(Context context) {
		RegistrationClientImpl registrationClient = (RegistrationClientImpl) MceSdk
				.getRegistrationClient();
		String currentRegistrationId  = FirebaseInstanceId.getInstance().getToken();

		Logger.d(TAG, "FCM Token is: "+currentRegistrationId);
		// With no current token, re-registration is needed exactly when any stored id exists, even
		// an empty one.
		if (currentRegistrationId  == null || currentRegistrationId .length() == 0) {
			String registeredId = registrationClient.getStoredRegistrationId(context);
			return !(registeredId == null);
		}
		String registeredId = registrationClient.getStoredRegistrationId(context);
		Logger.d(TAG, "Re-Registration test: " + currentRegistrationId  +
				" (" + registeredId + ")");

		// A null stored id also counts as different, so a device with a token but no stored id
		// re-registers.
		if (!currentRegistrationId .equals(registeredId)) {
			Logger.d(TAG, "Re-registration is needed");
			return true;
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean register(Context context) {
		// Succeeds only if a token is available right now; with no token no event is sent and
		// false is returned.
		String registrationId = FirebaseInstanceId.getInstance().getToken();

		if(registrationId  != null)
			DeliveryChannel.handleOnRegisterationEvent(context, registrationId , false);

		return registrationId  == null?false:true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean reRegister(Context context) {
		// Same path as register: the current token is reported as it is, without requesting a new
		// one.
		String registrationId = FirebaseInstanceId.getInstance().getToken();

		if(registrationId  != null)
			DeliveryChannel.handleOnRegisterationEvent(context, registrationId , false);

		return registrationId  == null?false:true;
	}

	@Override
	public boolean isEnabledInMCEProperties(MceSdkConfiguration sdkConfiguration){

		Logger.d(TAG, "Is FCM enabled: " + sdkConfiguration.getMessagingService() +
				" , " + (sdkConfiguration.getMessagingService() == MceSdkConfiguration.MessagingService.fcm));

		return sdkConfiguration.getMessagingService() == MceSdkConfiguration.MessagingService.fcm;
	}

	@Override
	public String getAppKey(MceSdkConfiguration sdkConfiguration){
		return sdkConfiguration.getAppKey();
	}

	/**
	 * Stores the configured sender id and returns true whenever it differs from the stored one.
	 * Null to null reports no change; a stored id replaced by null is stored and reported as a
	 * change.
	 */
	@Override
	public boolean handleUpdatedConfig(MceSdkConfiguration sdkConfiguration, Context context) {
		RegistrationClientImpl registrationClient = (RegistrationClientImpl) MceSdk.getRegistrationClient();
		String currentSenderId = registrationClient.getSenderId(context);
		String senderId = sdkConfiguration.getSenderId();

		Logger.d(TAG, "Comparing senderIds: current: " + currentSenderId + ", new: " + senderId);
		if (currentSenderId != null) {
			if (!currentSenderId.equals(senderId)) {
				registrationClient.setSenderId(context, senderId);
				Logger.d(TAG, "Sender id update was detected");
				return true;
			}
		} else if (senderId != null){
			registrationClient.setSenderId(context, senderId);
			Logger.d(TAG, "Sender id update was detected");
			return true;
		}
		return false;
	}

	@Override
	public String getChannelType() {
		return "FCM";
	}
}
