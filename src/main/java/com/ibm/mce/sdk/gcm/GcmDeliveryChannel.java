package com.ibm.mce.sdk.gcm;

import android.content.Context;
import android.os.Build;

import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.MceSdkConfiguration;
import com.ibm.mce.sdk.registration.DeliveryChannelImpl;
import com.ibm.mce.sdk.registration.RegistrationClientImpl;
import com.ibm.mce.sdk.util.Logger;

/**
 * Implementation of DeliveryChannel interface via GCM.
 * 
 */
public class GcmDeliveryChannel extends DeliveryChannelImpl {

	public GcmDeliveryChannel() {
		super();
	}

	/** The copyright statement for this class file. */
	public static final String COPYRIGHT = "\n\n" + "Licensed Materials - Property of IBM\n" + "5725E28, 5725S01, 5725I03\n" + "\u00A9 Copyright IBM Corp. " + "2015, ${YEAR}.\n" + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
			+ "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	private static final String TAG = "GcmDeliveryChannel";

	/** {@inheritDoc} */
	@Override
	public void initializeChannel(Context context, MceSdkConfiguration sdkConfiguration) {
		RegistrationClientImpl registrationClient = (RegistrationClientImpl) MceSdk.getRegistrationClient();

		// Unlike FCM, GCM needs both the app key and the sender id; either one missing stops
		// initialization.
		if (sdkConfiguration.getAppKey() == null || sdkConfiguration.getSenderId() == null) {
			// The GCM AppKey or ProjectNum is not available, don't continue with init
			Logger.e(TAG, "GCM app key or project number is not available");
			throw new IllegalArgumentException("Init Process: Couldn't determine GCM AppKey or GCM ProjectNum. Verify that you have a correct MceConfig.json");
		}

		registrationClient.setRegisteredSdkVer(context, MceSdk.getSdkVerNumber());

		// Below API level 8 neither value is stored; only a warning is logged.
		if (Build.VERSION.SDK_INT >= 8) {
			registrationClient.setAppKey(context, sdkConfiguration.getAppKey());
			registrationClient.setSenderId(context, sdkConfiguration.getSenderId());

			Logger.d(TAG, "Initialized GCM properties");

		} else {
			Logger.w(TAG, "Android version" + Build.VERSION.SDK_INT + " is not supported.");
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getRegistrationIdInternal(Context context) {
		// Empty when nothing is stored or when the app version code has changed since
		// registration.
		return Gcm.getRegistrationId(context);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isReRegistrationNeeded(Context context) {
		RegistrationClientImpl registrationClient = (RegistrationClientImpl) MceSdk.getRegistrationClient();

		// Also empty after an app version change, so an update with a stored id triggers
		// re-registration.
		String currentRegistrationId = Gcm.getRegistrationId(context);

		// Re-registration is needed only when the stored id is unusable but not null. A non-empty
		// id is never compared with a live token.
		if (currentRegistrationId == null || currentRegistrationId.length() == 0) {
			String registeredId = registrationClient.getStoredRegistrationId(context);
			return !(registeredId == null);
		}

		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean register(Context context) {
		Logger.d(TAG, "Registering GCM");
		// The application context is passed on, and Gcm.register deletes the instance ID before
		// requesting a token.
		return Gcm.register(context.getApplicationContext());
	}

	/** {@inheritDoc} */
	@Override
	public boolean reRegister(Context context) {
		Logger.d(TAG, "Re-registering GCM");
		// Same path as register, so each re-registration also replaces the token.
		return register(context.getApplicationContext());
	}

	@Override
	public boolean isEnabledInMCEProperties(MceSdkConfiguration sdkConfiguration) {
		return sdkConfiguration.getMessagingService() == MceSdkConfiguration.MessagingService.gcm;
	}

	@Override
	public String getAppKey(MceSdkConfiguration sdkConfiguration) {
		return sdkConfiguration.getAppKey();
	}

	/**
	 * Same rule as FCM: a differing sender id is stored and reported. Null to null reports no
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
		} else if (senderId != null) {
			registrationClient.setSenderId(context, senderId);
			Logger.d(TAG, "Sender id update was detected");
			return true;
		}
		return false;
	}

	@Override
	public String getChannelType() {
		return "GCM";
	}
}
