/*
 * String constants naming activity actions; ACTION_HOME and ACTION_ENTRY_MAIN hold the same value,
 * so both name one target.
 */
package com.galravo.backup.AppLogic;

public class Declarations {
	public static final String ACTION_HOME = "il.co.orange.mybox.Home";
	public static final String ACTION_CLOUD = "com.galravo.backup.CloudView";
	public static final String ACTION_SMS_WEB_VIEW = "com.vayosot.backup.SmsWebView";
	public static final String ACTION_ENTRY_MAIN = "il.co.orange.mybox.Home";

	}
