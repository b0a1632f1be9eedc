package com.galravo.backup.network;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.BuildConfig;

import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;

/**
 * Network settings of the application. The defaults below work before any config file is read
 * (HttpUrlConnectionWrapper copies SESSION_TIMEOUT at class load); the config files overwrite
 * them through XDeSerialize, one attribute of the networkSettings element each. IMEI and IMSI are
 * filled at start-up, HANDSET_PLATFORM by DbManagment, and the file buffer sizes may be changed by
 * the server's X-CHUNK-LIMITS.
 */
public class NetSettings {

	/**
	 * Operator profiles. The ordinal is sent to the server as X-APP_PROFILE; nothing in the code
	 * fixes the order, so it is kept as listed here: do not reorder or insert in the middle.
	 */
	public enum ProfileName {
		PELE, ORANGE, SMILE_012, _012, VAYO, CELLCOM, NETVISION, SUNRISE_APPS, MIRS, HOT_MOBILE, MOBILISE
	}

	public static final String XmlTAG = "networkSettings";

	/**
	 * The profile of this build until a config file names one.
	 */
	public static ProfileName profile = ProfileName.ORANGE;

	public static String HOST = "localhost";
	/**
	 * Ports are kept as text, as they are written in the config; callers parse them.
	 */
	public static String PORT = "80";
	public static String SSL_PORT = "443";
	public static boolean USE_SECURE_WIFI_CONNECTION = false;
	public static boolean USE_SECURE_MOBILE_DATA_CONNECTION = false;

	/**
	 * The value "NULL" sends no Content-Type header.
	 */
	public static String CONTENT_TYPE = "application/x-www-form-urlencoded;charset=UTF-8";
	public static String USER_AGENT = "Backup/" + BuildConfig.VERSION_NAME + " (Android)";
	public static boolean KEEP_ALIVE = false;
	public static String UPDATE_URL = "market://details?id=" + BuildConfig.APPLICATION_ID;

	/**
	 * Timeouts in milliseconds. The lite read timeout serves the short command transactions.
	 */
	public static int CONNECTION_TIMEOUT = 30000;
	public static int READ_WRITE_IO_TIMEOUT = 60000;
	public static int LITE_READ_WRITE_IO_TIMEOUT = 30000;
	/**
	 * Retries after the first try.
	 */
	public static int CONNECTION_MAX_TRIES = 2;
	/**
	 * Life of a session cookie that carries no expiry, in milliseconds.
	 */
	public static long SESSION_TIMEOUT = 30 * 60 * 1000L;

	public static String IMEI = null;
	public static String IMSI = null;
	public static String MSISDN = null;
	public static String HTTP_MSISDN_HEADER_NAME = "X-MSISDN";
	public static String HANDSET_PLATFORM = "ANDROID3";

	/**
	 * File chunk sizes in bytes for upload and download, LOW <= MIN <= MAX. The upload chunk grows
	 * from MIN towards MAX; LOW is used when memory is short.
	 */
	public static int LOW_MEMORY_FILE_BUFFER_SIZE = 64 * 1024;
	public static int MIN_FILE_BUFFER_SIZE = 256 * 1024;
	public static int MAX_FILE_BUFFER_SIZE = 2 * 1024 * 1024;

	/**
	 * Size limits, in characters, of one packet of uploaded items, and its item count.
	 */
	public static int MIN_BUFFER_SIZE = 64 * 1024;
	public static int DEFAULT_BUFFER_SIZE = 512 * 1024;
	public static int VITEMS_PER_PACKET = 100;
	/**
	 * Items and bytes the server is asked to put in one download page.
	 */
	public static int DOWNLOAD_VITEMS_PER_PACKET = 100;
	public static int DOWNLOAD_VITEMS_PACKET_SIZE = 512 * 1024;

	/**
	 * Media files outside these sizes, in bytes, are not backed up.
	 */
	public static long MIN_FILE_SIZE = 1;
	public static long MAX_FILE_SIZE = 1024 * 1024 * 1024L;

	/**
	 * Reads the attributes of the networkSettings element the parser stands on. An empty or bad
	 * value is logged and leaves the setting as it was.
	 */
	public static void XDeSerialize(XmlPullParser p) throws Exception {
		String attustr = null, atstr = null;

		if (!p.getName().equals(XmlTAG))
			throw new Exception("Inappropriate start tag " + p.getName() + " should be " + XmlTAG);

		for (int i = 0; i < p.getAttributeCount(); i++) {
			try {
				attustr = p.getAttributeName(i);
				atstr = p.getAttributeValue(i);
				if (atstr.equals(""))
					continue;

				if (attustr.equals("profile"))
					profile = ProfileName.valueOf(atstr);
				else if (attustr.equals("host"))
					HOST = atstr;
				else if (attustr.equals("port"))
					PORT = Integer.toString(Integer.parseInt(atstr));
				else if (attustr.equals("sslPort"))
					SSL_PORT = Integer.toString(Integer.parseInt(atstr));
				else if (attustr.equals("useSecureWiFiConnection"))
					USE_SECURE_WIFI_CONNECTION = Boolean.parseBoolean(atstr);
				else if (attustr.equals("useSecureMobileDataConnection"))
					USE_SECURE_MOBILE_DATA_CONNECTION = Boolean.parseBoolean(atstr);
				else if (attustr.equals("contentType"))
					CONTENT_TYPE = atstr;
				else if (attustr.equals("userAgent"))
					USER_AGENT = atstr;
				else if (attustr.equals("keepAlive"))
					KEEP_ALIVE = Boolean.parseBoolean(atstr);
				else if (attustr.equals("updateUrl"))
					UPDATE_URL = atstr;
				else if (attustr.equals("connectionTimeout"))
					CONNECTION_TIMEOUT = Integer.parseInt(atstr);
				else if (attustr.equals("readWriteIOTimeout"))
					READ_WRITE_IO_TIMEOUT = Integer.parseInt(atstr);
				else if (attustr.equals("liteReadWriteIOTimeout"))
					LITE_READ_WRITE_IO_TIMEOUT = Integer.parseInt(atstr);
				else if (attustr.equals("connectionMaxTries"))
					CONNECTION_MAX_TRIES = Integer.parseInt(atstr);
				else if (attustr.equals("sessionTimeout"))
					SESSION_TIMEOUT = Long.parseLong(atstr);
				else if (attustr.equals("httpMsisdnHeaderName"))
					HTTP_MSISDN_HEADER_NAME = atstr;
				else if (attustr.equals("lowMemoryFileBufferSize"))
					LOW_MEMORY_FILE_BUFFER_SIZE = Integer.parseInt(atstr);
				else if (attustr.equals("minFileBufferSize"))
					MIN_FILE_BUFFER_SIZE = Integer.parseInt(atstr);
				else if (attustr.equals("maxFileBufferSize"))
					MAX_FILE_BUFFER_SIZE = Integer.parseInt(atstr);
				else if (attustr.equals("minBufferSize"))
					MIN_BUFFER_SIZE = Integer.parseInt(atstr);
				else if (attustr.equals("defaultBufferSize"))
					DEFAULT_BUFFER_SIZE = Integer.parseInt(atstr);
				else if (attustr.equals("vItemsPerPacket"))
					VITEMS_PER_PACKET = Integer.parseInt(atstr);
				else if (attustr.equals("downloadVItemsPerPacket"))
					DOWNLOAD_VITEMS_PER_PACKET = Integer.parseInt(atstr);
				else if (attustr.equals("downloadVItemsPacketSize"))
					DOWNLOAD_VITEMS_PACKET_SIZE = Integer.parseInt(atstr);
				else if (attustr.equals("minFileSize"))
					MIN_FILE_SIZE = Long.parseLong(atstr);
				else if (attustr.equals("maxFileSize"))
					MAX_FILE_SIZE = Long.parseLong(atstr);
			} catch (Exception e) {
				BackupLog.log(Level.SEVERE, NetSettings.class, "XDeSerialize", "Unable to DeSerialize attribute: " + attustr + " value: " + atstr, e);
			}
		}
	}
}
