/*
 * Describes the Motorola XT502: its account ids and recording folder, and how it inserts SMS
 * through a hidden platform method found by reflection.
 */
package com.galravo.backup.AppLogic;

import android.content.ContentResolver;
import android.net.Uri;

import java.lang.reflect.Method;

public class Motorola_XT502 extends DefConfig {

	public Motorola_XT502() {
		token = "MOTOROLA-XT502";
	}
	@Override
	protected void initDBConstants() {
		super.initDBConstants();
		accountDescIdSet = new int[] {0, 2, 18};
	}
	
	@Override
	protected void initFolderInfo() {
		super.initFolderInfo();
		
		audioFileRoots = appendPaths(audioFileRoots, getSdCardPath());
		// Added to the default audio lists, not replacing them.
		audioFilePaths = appendPaths(audioFilePaths, getSdCardPath() + "recording/");
	}

	@Override
	public Uri addMessageToUri(ContentResolver cr, Uri uri, String address, String body, String subject,
			long date, boolean read, boolean deliveryReport, long threadId)
			throws Exception {
		// Reflection throws ClassNotFoundException or NoSuchMethodException if the platform lacks
		// this class or this exact signature. The caller receives that through the declared
		// Exception.
		Class<?> smsManagerClass = Class.forName("android.provider.Telephony$Sms");
		Method addMessageToUri = smsManagerClass.getMethod("addMessageToUri", ContentResolver.class, 
											Uri.class, String.class, String.class, String.class,
											Long.class, Long.class, boolean.class, boolean.class, long.class);
		// the date is passed for both Long parameters
		return (Uri) addMessageToUri.invoke(null, cr, uri, address, body, subject, date, date, read, deliveryReport, threadId);
	}
	
}
