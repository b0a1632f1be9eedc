package com.ibm.mce.sdk.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.iid.InstanceID;
import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.registration.DeliveryChannel;
import com.ibm.mce.sdk.registration.RegistrationClientImpl;
import com.ibm.mce.sdk.registration.RegistrationQueueManger;
import com.ibm.mce.sdk.util.Logger;

import java.io.IOException;

/**
 * GCM implementation methods
 * 
 */
public class Gcm {
	private static final String TAG = "GCM";

	/** The copyright statement for this class file. */
	public static final String COPYRIGHT = "\n\n" + "Licensed Materials - Property of IBM\n" + "5725E28, 5725S01, 5725I03\n" + "\u00A9 Copyright IBM Corp. " + "2016, ${YEAR}.\n" + "US Government Users Restricted Rights - Use, duplication or disclosure\n"
			+ "restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	/**
	 * Gets the current registration ID for application if found.
	 * 
	 * <p>
	 * If result is empty, the registration has failed.
	 * </p>
	 *
	 * @param context - Application's context.
	 * 
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public static String getRegistrationId(Context context) {
		RegistrationClientImpl registrationClient = (RegistrationClientImpl) MceSdk.getRegistrationClient();

		// An empty stored id means no registration, and an empty string is returned.
		final String registrationId = registrationClient.getStoredRegistrationId(context);

		if (registrationId.length() == 0) {
			// registration ID not found
			Logger.i(TAG, "Registration not found.");
			return "";
		}

		// check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		final int registeredVersion = registrationClient.getApplicationVersionNumber(context);
		final int currentVersion = getAppVersion(context);

		// A stored id from another app version code is reported as absent but not cleared. For
		// example, an id stored under version 3 gives "" once the app is at version 4.
		if (registeredVersion != currentVersion) {
			Logger.i(TAG, "App version changed.");
			return "";
		}

		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 * @throws RuntimeException
	 * @param context - Application's context.
	 */
	public static int getAppVersion(Context context) {
		try {
			// Looking up the app's own package should always succeed; a failure becomes an
			// unchecked RuntimeException.
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}


	public static boolean register(Context context) {
		Logger.d(TAG, "GCM registration was called");
		try {
			InstanceID instanceID = InstanceID.getInstance(context);
			// Deleting the instance ID first invalidates the previous token, so every call to
			// register obtains a fresh one.
			instanceID.deleteInstanceID();
			// The stored sender id is the authorized entity and "GCM" is the scope.
			String registrationId = InstanceID.getInstance(context).getToken(MceSdk.getRegistrationClient().getSenderId(context), "GCM", null);

			Logger.d(TAG, "GCM registration id: " + registrationId);
			DeliveryChannel.handleOnRegisterationEvent(context, registrationId, false);

			return true;
		} catch (Throwable t) {
			Logger.e(TAG, "Failed to register gcm", t);
			RegistrationQueueManger registrar = new RegistrationQueueManger(context);
			registrar.failed();
			return false;
		}
	}

	public static boolean unregister(Context context) {
		Logger.d(TAG, "GCM un-registration was called");
		try
		{
			InstanceID instanceID = InstanceID.getInstance(context);
			// Only an IOException is turned into false; other exceptions reach the caller.
			instanceID.deleteInstanceID();
			return true;
		}
		catch (IOException e)
		{
			Logger.e(TAG, "Failed to un-register gcm", e);
			return false;
		}
	}
}
