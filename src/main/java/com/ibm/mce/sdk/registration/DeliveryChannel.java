/*
 * Acts as a static facade that forwards every registration and messaging call to one
 * DeliveryChannelImpl, chosen by a class name persisted in registration preferences.
 * setDeliveryChannel stores the FCM or GCM class name and refreshDeliveryChannel drops the cached
 * instance, so the next lookup reloads it. The cache is a volatile field filled under
 * CHANNEL_RETRIEVE_LOCK with a double check. With no stored name, lookups get the no-op
 * SDK_NOT_INITIALIZED, and a name that fails to load is cached as UnknownDeliveryChannel.
 * getRealDeliveryChannelImpl instead picks a channel by probing the classpath.
 */
package com.ibm.mce.sdk.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ibm.mce.sdk.api.Constants;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.MceSdkConfiguration;
import com.ibm.mce.sdk.util.Logger;

/**
 * Delivery channel used for registration and receiving messages
 */
public class DeliveryChannel {
	private static final String TAG = "DeliveryChannel";
	
	/**
	 * Guards creation and reset of the cached implementation.
	 */
	private static final Object CHANNEL_RETRIEVE_LOCK = new Object();
	/**
	 * Shared no-op returned, but never cached, while no channel class name is stored, so a later
	 * call reads preferences again.
	 */
	private static final DeliveryChannelImpl SDK_NOT_INITIALIZED = new SdkNotInitialized();
	/**
	 * Volatile so the unlocked fast path in getDeliveryChannelImpl sees an implementation
	 * published by another thread.
	 */
	private static volatile DeliveryChannelImpl deliveryChannelImpl = null;
	
	/* package-protected */ static void refreshDeliveryChannel(Context context) {
		// Clearing and reloading inside the lock keeps other threads from caching the old
		// implementation in between; the reload uses whatever class name is stored now.
		synchronized (CHANNEL_RETRIEVE_LOCK) {
			deliveryChannelImpl = null;
			getDeliveryChannelImpl(context);
		}
	}

	// ------------------------------------------------------------------------
	// Public APIs
	// ----------------------------------------------------------------------------

	public static void initialiseComponents(Context context, MceSdkConfiguration config) {
		// Read the delivery channel from the configuration and decide which one to create, FCM or GCM
		setDeliveryChannel(context, config.getMessagingService());
		// setDeliveryChannel has just stored the configured class name and refreshed the cache, so
		// this is the freshly loaded implementation, or UnknownDeliveryChannel if it could not be
		// loaded.
		DeliveryChannelImpl channel = getDeliveryChannelImpl(context);
		if (channel == null) {
			channel = getRealDeliveryChannelImpl();
		}
		channel.initialiseComponents(context, config);
	}

	public static void setDeliveryChannel(Context context, MceSdkConfiguration.MessagingService deliveryChannel) {
		
		// Any value other than fcm, including gcm or null, selects the GCM class name.
		if (deliveryChannel == MceSdkConfiguration.MessagingService.fcm) {
			Logger.d(TAG, "Setting delivery channel to FCM");
			RegistrationPreferences.setDeliveryChannelImpl(context, "com.ibm.mce.sdk.fcm.FcmDeliveryChannel");
		}
		else {
			Logger.d(TAG, "Setting delivery channel to GCM");
			RegistrationPreferences.setDeliveryChannelImpl(context, "com.ibm.mce.sdk.gcm.GcmDeliveryChannel");
		}
		// Drops the cached implementation so the new class name takes effect immediately.
		refreshDeliveryChannel(context);
	}
	
	public static MceSdkConfiguration.MessagingService getMessagingService(Context context) {
		// Maps the stored class name back to the enum; no stored name, or any other name, gives
		// null.
		String deliveryChannelImpl = RegistrationPreferences.getDeliveryChannelImpl(context);
		if ("com.ibm.mce.sdk.fcm.FcmDeliveryChannel".equals(deliveryChannelImpl)) {
			return MceSdkConfiguration.MessagingService.fcm;
		} else if ("com.ibm.mce.sdk.gcm.GcmDeliveryChannel".equals(deliveryChannelImpl)) {
			return MceSdkConfiguration.MessagingService.gcm;
		} else {
			return null;
		}
	}

	public static String getRegistrationId(Context context) {
		String channelId = RegistrationPreferences.getChannelId(context);
		// Without a stored channel id, the channel implementation is not consulted at all.
		if (channelId == null) {
			// no channel id is stored
			return null;
		}

		DeliveryChannelImpl channel = getDeliveryChannelImpl(context);
		if (channel == null) {
			channel = getRealDeliveryChannelImpl();
		}	

		if (channel != null)
			return channel.getRegistrationId(context);
		else
			return null;
	}

	public static boolean isReRegistrationNeeded(Context context) {
		// Unlike getRegistrationId, this reads the channel id from the registration client's
		// details, not from RegistrationPreferences.
		String channelId =  MceSdk.getRegistrationClient().getRegistrationDetails(context).getChannelId();
		if(channelId == null) {
			// no channel id in the registration details
			return false;
		}
		
		DeliveryChannelImpl channel = getDeliveryChannelImpl(context);
		if(channel == null) {
			channel = getRealDeliveryChannelImpl();
		}
		
		return channel.isReRegistrationNeeded(context);
	}

	public static boolean register(Context context) {
		// This and the other forwarders return the chosen implementation's answer; before any
		// channel class name is stored, that is SDK_NOT_INITIALIZED, which returns false or null.
		DeliveryChannelImpl channel = getDeliveryChannelImpl(context);
		if (channel == null) {
			channel = getRealDeliveryChannelImpl();
		}
		return channel.register(context);
	}

	public static boolean reRegister(Context context) {
		DeliveryChannelImpl channel = getDeliveryChannelImpl(context);
		if (channel == null) {
			channel = getRealDeliveryChannelImpl();
		}
		return channel.reRegister(context);
	}

	public static void broadcastFeedback(Context context, Constants.Feedback.BroadcastAction broadcastAction, Bundle extras, String fallbackType) {
		DeliveryChannelImpl channel = getDeliveryChannelImpl(context);
		if (channel == null) {
			channel = getRealDeliveryChannelImpl();
		}
		channel.broadcastFeedback(context, broadcastAction, extras, fallbackType);
	}
	
	public static String getChannelType(Context context) {
		DeliveryChannelImpl channel = getDeliveryChannelImpl(context);
		if (channel == null) {
			channel = getRealDeliveryChannelImpl();
		}
		return channel.getChannelType();
	}
	
	public static boolean isEnabledInMCEProperties(Context context, MceSdkConfiguration config) {
		DeliveryChannelImpl channel = getDeliveryChannelImpl(context);
		if (channel == null) {
			channel = getRealDeliveryChannelImpl();
		}
		return channel.isEnabledInMCEProperties(config);
	}
	
	public static String getAppKey(Context context, MceSdkConfiguration config) {
		DeliveryChannelImpl channel = getDeliveryChannelImpl(context);
		if (channel == null) {
			channel = getRealDeliveryChannelImpl();
		}
		return channel.getAppKey(config);
	}
	
	public static boolean handleUpdatedConfig(MceSdkConfiguration config, Context context) {
		DeliveryChannelImpl channel = getDeliveryChannelImpl(context);
		if (channel == null) {
			channel = getRealDeliveryChannelImpl();
		}
		return channel.handleUpdatedConfig(config,context);
	}
	
	public static void handleReceivedMassages(Context context, Intent intent) {
		DeliveryChannelImpl channel = getDeliveryChannelImpl(context);
		if (channel == null) {
			channel = getRealDeliveryChannelImpl();
		}
		
		channel.handleReceivedMassages(context, intent);
	}
	
	public static void handleOnRegisterationEvent(Context context, String registrationId, boolean isReRegistrationEvent) {
		DeliveryChannelImpl channel = getDeliveryChannelImpl(context);
		if (channel == null) {
			channel = getRealDeliveryChannelImpl();
		}	
		channel.handleOnRegisterationEvent(context, registrationId, isReRegistrationEvent );
	}

	// ----------------------------------------------------------------------------
	// Private APIs
	// ----------------------------------------------------------------------------

	private static DeliveryChannelImpl getDeliveryChannelImpl() {
		// Raw read of the field, used inside the lock for the second check.
		return deliveryChannelImpl;
	}

	/**
	 * Returns the cached delivery channel, creating it from the stored class name when needed.
	 * Returns SDK_NOT_INITIALIZED if no class name is stored and UnknownDeliveryChannel if it cannot be loaded.
	 * */
	private static DeliveryChannelImpl getDeliveryChannelImpl(Context context) {
		// Reads the volatile field once into a local so the check and the return use the same
		// reference.
		DeliveryChannelImpl cached = deliveryChannelImpl;
		if (cached != null) {
			Logger.d(TAG, "Delivery channel impl is: " + cached);
			return cached;
		}
		synchronized (CHANNEL_RETRIEVE_LOCK) {
			// Second check under the lock, because another thread may have created the
			// implementation while this one waited.
			if (getDeliveryChannelImpl() == null) {
				String deliveryChannelImplName = RegistrationPreferences.getDeliveryChannelImpl(context);
				if (deliveryChannelImplName == null) {
					// Not cached, so once a class name is stored, the next call loads it.
					return SDK_NOT_INITIALIZED;
				}
				try {
					DeliveryChannel.deliveryChannelImpl = (DeliveryChannelImpl) Class.forName(deliveryChannelImplName)
							.newInstance();
					Logger.d(TAG, "Delivery channel impl created: " + deliveryChannelImpl);
				} catch (Throwable t) {
					Logger.e(TAG, "Failed to load delivery channel", t);
					// A class that cannot be found, instantiated or cast is replaced by
					// UnknownDeliveryChannel and cached, so loading is not retried until
					// refreshDeliveryChannel runs.
					deliveryChannelImpl = new UnknownDeliveryChannel();
				}
			}
			return deliveryChannelImpl;
		}
	}

	/**
	 * If not FCM and GCM is included into the apk, UnknownDeliveryChannel will be returned.
	 * */
	public static DeliveryChannelImpl getRealDeliveryChannelImpl() {
		// Probes the classpath rather than preferences: FCM is chosen only when both the Firebase
		// instance-id class and FcmDeliveryChannel load, then GCM, then UnknownDeliveryChannel.
		// Nothing is cached, so each call creates a new instance.
		try {
			Class.forName ("com.google.firebase.iid.FirebaseInstanceId");

			DeliveryChannelImpl channelImplFcm = (DeliveryChannelImpl) Class.forName("com.ibm.mce.sdk.fcm.FcmDeliveryChannel").newInstance();
			Logger.d(TAG, "Fcm delivery channel impl: " + channelImplFcm);
			return channelImplFcm;
		} catch (Throwable t) {
			Logger.d(TAG, "FCM not found. Trying GCM");
		}
		
		try {
			DeliveryChannelImpl channelImplGcm = (DeliveryChannelImpl) Class.forName("com.ibm.mce.sdk.gcm.GcmDeliveryChannel").newInstance();
			Logger.d(TAG, "Gcm delivery channel impl: " + channelImplGcm);
			return channelImplGcm;
		} catch (Throwable t) {
			Logger.e(TAG, "GCM not found - using unknown delivery channel");
			return new UnknownDeliveryChannel();			
		}	
	}


    private static boolean isADMAvailable() {
        boolean result = false;
        try
        {
            // Make sure that ADM package exists.
             Class.forName("com.amazon.device.messaging.ADM");
            // Only ClassNotFoundException is caught; other class-loading errors propagate to the
            // caller.
            result = true;
        }
        catch(ClassNotFoundException cnfe)
        {
            result = false;
        }
        return result;
    }
	
	/**
	 * Cached when the stored class cannot be loaded; every method except handleUpdatedConfig logs
	 * an error, and all return false or null.
	 */
	private static class UnknownDeliveryChannel extends DeliveryChannelImpl {

		@Override
		public void initializeChannel(Context context, MceSdkConfiguration config) {
			Logger.e(TAG, "No delivery channel found");
		}

		@Override
		public String getRegistrationIdInternal(Context context) {
			Logger.e(TAG, "No delivery channel found");
			return null;
		}

		@Override
		public boolean isReRegistrationNeeded(Context context) {
			Logger.e(TAG, "No delivery channel found");
			return false;
		}

		@Override
		public boolean register(Context context) {
			Logger.e(TAG, "No delivery channel found");
			return false;
		}

		@Override
		public boolean reRegister(Context context) {
			Logger.e(TAG, "No delivery channel found");
			return false;
		}

		@Override
		public String getChannelType() {
			Logger.e(TAG, "No delivery channel found");
			return null;
		}

		@Override
		public boolean isEnabledInMCEProperties(MceSdkConfiguration config) {
			Logger.e(TAG, "No delivery channel found");
			return false;
		}

		@Override
		public String getAppKey(MceSdkConfiguration config) {
			Logger.e(TAG, "No delivery channel found");
			return null;
		}

		@Override
		public boolean handleUpdatedConfig(MceSdkConfiguration config, Context context) {
			return false;
		}
	}

	/**
	 * Silent counterpart used before a channel class name is stored: every override does nothing
	 * and returns false or null.
	 */
	private static class SdkNotInitialized extends DeliveryChannelImpl {

		@Override
		public void initializeChannel(Context context, MceSdkConfiguration config) {
		}

		@Override
		public String getRegistrationIdInternal(Context context) {
			return null;
		}

		@Override
		public boolean isReRegistrationNeeded(Context context) {
			return false;
		}

		@Override
		public boolean register(Context context) {
			return false;
		}

		@Override
		public boolean reRegister(Context context) {
			return false;
		}

		@Override
		public String getChannelType() {
			return null;
		}

		@Override
		public boolean isEnabledInMCEProperties(MceSdkConfiguration config) {
			return false;
		}

		@Override
		public String getAppKey(MceSdkConfiguration config) {
			return null;
		}

		@Override
		public boolean handleUpdatedConfig(MceSdkConfiguration config, Context context) {
			return false;
		}
	}

}
