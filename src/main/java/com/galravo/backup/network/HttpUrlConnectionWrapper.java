/*
 * Runs one HTTP request per doConnection call, with retries, on top of HttpURLConnection.
 * doConnection first asks the registered prerequisites. It may then run a test request when the
 * active network has changed. It then loops: prepareRequest builds the URL and headers,
 * sendRequest writes the body in 64 KB writes, and the response code is classified. A 2xx response
 * updates the process-wide cookie and hands the body, buffered or as a raw stream, to the
 * ConnectionListener. A timeout header makes the loop resend a form that carries only the timeout
 * ID. Failed attempts are retried up to maxRetransmits with an abortable pause, and clearStates
 * resets per-request state on exit. The cookie, credentials, secure flag and prerequisite set are
 * static and shared by all instances.
 */
package com.galravo.backup.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.ReceiversServices.NetworkStateReceiver;
import com.galravo.backup.utils.Base64_Custom;
import com.galravo.backup.utils.SecureIO;
import com.galravo.backup.utils.SecureIOTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpUrlConnectionWrapper{

	/**
	 * Query field names for the credentials that prepareRequest adds when they are not sent in the
	 * URL user info.
	 */
	public static final String KEY_NAME_LOGIN = "mobile";
	public static final String KEY_NAME_PASSWORD = "password";
	/**
	 * Response header whose non-empty value makes doConnection resend with that ID instead of
	 * processing the body.
	 */
	public static final String TIMEOUT_FIELD_NAME = "X-VAYOTIMEOUT";

	/**
	 * Pause in milliseconds after a failed attempt; retransmitSleep splits it into 100 ms steps so
	 * an abort cuts it short.
	 */
	public static final int RETRANSMIT_DELAY = 5000;

	/**
	 * Shared by all instances and only touched by the synchronized static methods; a set, so
	 * registering the same object twice leaves one entry.
	 */
	private static HashSet<IConnectionPrerequisite> mConPrerequisitesList = new HashSet<IConnectionPrerequisite>();

	/**
	 * Parses the cookie "expires" attribute; Locale.US makes day and month names parse in English
	 * whatever the device locale is.
	 */
	public static final SimpleDateFormat cookieDateFormat = new SimpleDateFormat("E, dd-MMM-yyyy HH:mm:ss z", Locale.US);

	/**
	 * Set for one attempt and nulled by closeConnection, so setRequestProperty, getHeaderField and
	 * getContentLength only work while an attempt is in progress, for example inside listener
	 * callbacks.
	 */
	private HttpURLConnection mHttpURLConnection = null;

	/**
	 * One cookie for the whole process, filled from 2xx responses and sent as the Cookie header on
	 * every request while it has pairs.
	 */
	private static Cookie cookie = new Cookie();

	public String mHost;
	public int mPort;
	public int mSSLPort;
	public String mPage;
	public boolean mUrlAuthentication;
	public String mContentType;
	public RequestMethod mRequestMethod;
	public boolean mKeepAlive;

	/**
	 * Sent as the X-Protocol header; the int constructor overrides the default of 2.
	 */
	private int mProtocolVersion  = 2;
	/**
	 * Read once when the class initializes, so later changes in appProperties are not seen unless
	 * these fields are reassigned.
	 */
	public static String mLogin = GProp.appProperties.getUsername();
	public static String mPassword = GProp.appProperties.getPassword();
	/**
	 * Static and rewritten on every attempt from the active network type, so concurrent wrappers
	 * overwrite each other's choice.
	 */
	public static boolean mUseSecureConnection = false;

	private byte[] mOutBuffer = null;
	/**
	 * Slice of mOutBuffer that is sent: mObLength bytes starting at mObOffset, and mObLength is
	 * also the fixed streaming length.
	 */
	private int mObOffset = 0, mObLength = 0;

	/**
	 * Filled by processResponse in buffered mode only; it stays null when the listener takes the
	 * raw stream.
	 */
	private byte[] mInBuffer = null;

	/**
	 * Form fields: appended to the URL for GET, or URL-encoded into the body for a POST that has
	 * no body set.
	 */
	private HashMap<String, String> mQueryPairs = new HashMap<String, String>();
	private ConnectionListener mConListener = null;
	/**
	 * Headers set through setRequestProperty are recorded here, so a retry can replay them without
	 * calling prepareHeadersAndData again.
	 */
	private Cache mCache = new Cache();

	/**
	 * Lifetime given to the cookie when a parse finds no usable expires or max-age attribute.
	 */
	private static final long DEFAULT_EXPIRATION_TIME_ADDITION = NetSettings.SESSION_TIMEOUT;

	public static synchronized boolean registerPrerequisite(IConnectionPrerequisite prerequisite){
		return mConPrerequisitesList.add(prerequisite);
	}

	public static synchronized boolean unregisterPrerequisite(IConnectionPrerequisite prerequisite){
		return mConPrerequisitesList.remove(prerequisite);
	}

	/**
	 * Prerequisites are asked in the set's iteration order, and the first false stops the check;
	 * with none registered the answer is true.
	 */
	public static synchronized boolean isToProceed(HttpUrlConnectionWrapper connectionWrapper){
		for(IConnectionPrerequisite prerequisite : mConPrerequisitesList){
			if(!prerequisite.onAboutToConnect(connectionWrapper)){
				return false;
			}
		}
		return true;
	}

	/**
	 * Name/value pairs plus the attributes of the last parse; clear() empties only the pairs, and
	 * the attribute fields keep their values until a later parse sets them.
	 */
	public static class Cookie extends HashMap<String, String> {

		protected boolean isHttpOnly;
		protected long expirationTime;
		protected String path;
		protected boolean isSecure;
		protected String domainName;

		/**
		 * Floor for setExpirationTime: a stored expiry is never less than 30 seconds ahead of the
		 * time it was set.
		 */
		private long EXPIRATION_MINIMAL_TIME = 30 * 1000; //30 sec

		public Cookie() {
			isHttpOnly = false;
			// Never expires until the first parse sets a time.
			expirationTime = Long.MAX_VALUE;
			path = "/";
			isSecure = false;
			domainName = null;
		}

		/**
		 * Expired as soon as the current time reaches expirationTime.
		 */
		public boolean isExpired(){
			return (System.currentTimeMillis() < expirationTime) ? false : true;
		}

		private void setExpirationTime(long expirationTime){
			// Example: an expires date in the past is raised to now + 30,000 ms, so a server
			// cannot make the cookie expire at once.
			this.expirationTime = Math.max(expirationTime, System.currentTimeMillis() + EXPIRATION_MINIMAL_TIME);
		}

		public long getExpirationTime(){
			return expirationTime;
		}

		/**
		 * Remaining lifetime in milliseconds, clamped at 0 once expired.
		 */
		public long expireWithinMillis(){
			long period = getExpirationTime()-System.currentTimeMillis();
			return (period > 0) ? period : 0;
		}

		/**
		 * True when no domain attribute was parsed, or it was empty.
		 */
		public boolean isSessionCookie(){
			return (domainName == null || domainName.equals("")) ? true : false;
		}

		/**
		 * Splits the header on ';' and trims each part. HttpOnly and Secure set flags, known
		 * attributes set fields, and any other name=value goes into the map. A part with no '='
		 * that is not a flag throws inside the loop, is caught and is skipped. Example: "sid=abc;
		 * path=/; HttpOnly" gives the map {sid=abc}, path "/", isHttpOnly true, and an expiry of
		 * now plus the session lifetime.
		 */
		public void parseCookie(String headers, boolean append){
			// With append false the old pairs are dropped; doConnection uses append true for the
			// second header so its pairs merge in.
			if(!append)
				clear();

			if(headers == null) return;

			// Stays true unless an expires or max-age value parses, in which case the default
			// session lifetime is not applied.
			boolean toCreateCookieInSession = true;

			String[] headerArr = headers.split(";");
			for (String aHeaderArr : headerArr) {
				String val = aHeaderArr.trim();
				if (val.equalsIgnoreCase("httponly")) {
					isHttpOnly = true;
				} else if (val.equalsIgnoreCase("secure")) {
					isSecure = true;
				} else {
					try {
						// Limit 2 keeps a value that itself contains '=' whole.
						String[] cookieTempArr = val.split("=", 2);
						if (cookieTempArr[0].equalsIgnoreCase("expires")) {
							try {
								this.setExpirationTime(cookieDateFormat.parse(cookieTempArr[1]).getTime());
								toCreateCookieInSession = false;
							} catch (Exception e) {
								BackupLog.log(Level.WARNING, "Unable to parse session expiration date from cookie");
							}
						} else if (cookieTempArr[0].equalsIgnoreCase("max-age")) {
							try {
								// Example: max-age=3600 gives now + 3,600,000 ms; max-age=0 is
								// raised to the 30-second floor.
								this.setExpirationTime(Long.parseLong(cookieTempArr[1])*1000 + System.currentTimeMillis());
								toCreateCookieInSession = false;
							} catch (Exception e) {
								BackupLog.log(Level.WARNING, "Unable to parse session max-age date from cookie");
							}
						} else if (cookieTempArr[0].equalsIgnoreCase("path")) {
							path = cookieTempArr[1];
						} else if (cookieTempArr[0].equalsIgnoreCase("isSecure")) {
							isSecure = Boolean.parseBoolean(cookieTempArr[1]);
						} else if (cookieTempArr[0].equalsIgnoreCase("domain")) {
							domainName = cookieTempArr[1];
						} else {
							this.put(cookieTempArr[0], cookieTempArr[1]);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if(toCreateCookieInSession){
				setExpirationTime(System.currentTimeMillis()+DEFAULT_EXPIRATION_TIME_ADDITION);
			}
		}

		/**
		 * A null header leaves the cookie untouched, whereas the two-argument form with append
		 * false clears the pairs before it checks for null.
		 */
		public void parseCookie(String headers){
			if(headers == null)
				return;
			parseCookie(headers, false);
		}

		@Override
		public String toString(){
			if(this.size()==0) return "";
			StringBuilder sb = new StringBuilder();
			for(Entry<String, String> entry : this.entrySet()){
				if(sb.length()>0) sb.append("; ");
				sb.append(entry.getKey());
				sb.append("=");
				sb.append(entry.getValue());
			}
			return sb.toString();
		}
	}

	/**
	 * Inner class, so each wrapper has its own header cache.
	 */
	public class Cache extends HashMap<String, String> {

		/**
		 * Replays every recorded header onto a new connection for a retry.
		 */
		public void prepareRequest(HttpURLConnection connection){
			for(Entry<String,String> entry : this.entrySet()){
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		public void clearCache(){
			this.clear();
		}
	}

	/**
	 * Sentinels: -1 is the value HttpURLConnection reports for a response it cannot read as HTTP,
	 * and 9999999 is what the private getResponseCode returns on a socket timeout.
	 */
	private final int RESPONSE_CODE_UNKNOWN = -1;
	private final int RESPONSE_CODE_SOCKET_TIMEOUT = 9999999;
	private int mRetryCount = 0;
	private final int mConnectionTimeout;
	private final int mReadTimeout;

	/**
	 * Allowed failures before giving up: attempts run while the count is at most this value, so
	 * from a count of 0 and a value of 3 there are up to 4 attempts. clearStates restores the
	 * default.
	 */
	public int maxRetransmits = NetSettings.CONNECTION_MAX_TRIES;

	/**
	 * Set from the timeout header; the next prepareRequest sends this ID in place of the
	 * listener's headers and data.
	 */
	private String mRetransmitID = null;

	/**
	 * Volatile so that abort() called on another thread is seen by the loops that poll it.
	 */
	private volatile boolean isToAbort = false;

	/**
	 * False for the test request itself, so it does not start another test.
	 */
	private boolean isToTestConnection = true;

	public enum RequestMethod {
		POST,
		GET
	}

	/**
	 * Performs the body writes, limited by the read timeout.
	 */
	public final SecureIO mSecureIO;

	/**
	 * Callbacks for each attempt. prepareConnection runs before the URL is built, so it can set
	 * mPage or query fields. prepareHeadersAndData runs after the fixed headers, and only on a
	 * fresh attempt. isToProcessRawStream chooses between the buffered body in
	 * postProcessingConnection and the live stream in postProcessingRawStream.
	 */
	public interface ConnectionListener{
		void prepareConnection(HttpUrlConnectionWrapper wrapper);
		void prepareHeadersAndData(HttpUrlConnectionWrapper wrapper);
		boolean isToProcessRawStream();
		void postProcessingConnection(HttpUrlConnectionWrapper wrapper) throws Exception;
		void postProcessingRawStream(HttpUrlConnectionWrapper wrapper, InputStream inputStream) throws Exception;
	}

	/**
	 * Returning false from onAboutToConnect makes doConnection return 0 without connecting.
	 */
	public interface IConnectionPrerequisite {
		boolean onAboutToConnect(HttpUrlConnectionWrapper connectionWrapper);
	}

	/**
	 * Trust manager for HTTPS: it checks the server chain against the certificates bundled in the
	 * assets "certs" folder, and against the platform store when none could be loaded.
	 */
	private static class CustomX509TrustManager implements X509TrustManager {

		/**
		 * Created on the first getInstance call; any later context argument is ignored.
		 */
		private static CustomX509TrustManager instance;

		private final Context mContext;
		private final KeyStore customKeyStore;
		private final X509TrustManager customTrustManager;
		private final X509TrustManager systemTrustManager;

		private X509Certificate[] customCerts = null;

		private CustomX509TrustManager(Context context) throws CertificateException{
			mContext = context;
			try {
				customKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with null creates an empty store, which getCustomCerts then fills.
				customKeyStore.load(null, null);
				// Must run before tmf.init so the custom trust manager is built over the loaded
				// certificates.
				getCustomCerts();
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(customKeyStore);
				customTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
				TrustManagerFactory systemTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				systemTmf.init((KeyStore) null);
				systemTrustManager = (X509TrustManager) systemTmf.getTrustManagers()[0];
			} catch(Exception e){
				throw new CertificateException("Unable to load custom trust manager!", e);
			}
		}

		public static CustomX509TrustManager getInstance(Context context) throws CertificateException {
			if(instance == null){
				instance = new CustomX509TrustManager(context);
			}
			return instance;
		}

		/**
		 * Loads once and caches the result. Each asset file is parsed as an X.509 certificate and
		 * stored under its file name, and a file that fails is logged and skipped. The result can
		 * be an empty array.
		 */
		public X509Certificate[] getCustomCerts(){
			if(customCerts != null) return customCerts;

			String[] certPaths = new String[0];
			try{
				certPaths = mContext.getAssets().list("certs");
			} catch(IOException e){
				BackupLog.log(Level.WARNING, "Unable to load cert paths", e);
			}
			Vector<X509Certificate> certificates = new Vector<X509Certificate>(certPaths.length);
			for(String cert : certPaths){
				InputStream certStream = null;
				try{
					certStream = mContext.getAssets().open("certs" + File.separator + cert);
					certificates.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
							certStream));
					customKeyStore.setCertificateEntry(cert, certificates.lastElement());
				}catch(Exception e){
					BackupLog.log(Level.WARNING, "Unable to read certificate", e);
				}finally{
					if(certStream != null){
						try{
							certStream.close();
						}catch(IOException ignored){
						}
					}
				}
			}

			return customCerts = certificates.toArray(new X509Certificate[certificates.size()]);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Null tells checkServerTrusted that nothing was bundled.
			return (getCustomCerts().length == 0) ? null : getCustomCerts();
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if(getAcceptedIssuers()==null){
				// no bundled certificates, rely on the platform trust store
				systemTrustManager.checkServerTrusted(chain, authType);
				return;
			}
			try{
				customTrustManager.checkServerTrusted(chain, authType);
			} catch(Exception e){
				throw new CertificateException("Security exception", e);
			}
		}
	}

	/**
	 * Builds trust managers over the platform CA store once and caches them. API 14 and later use
	 * AndroidCAStore. Older versions load a BKS file, found through the trustStore property or a
	 * fixed path under java.home, trying fixed store passwords in turn. Any exception leaves a
	 * cached empty array.
	 */
	private static final class SystemTrust {
		private static TrustManager[] trustManagerSet;
		public static TrustManager[] getTrustManagerSet(){
			if(trustManagerSet == null) {
				TrustManagerFactory tmf = null;
				try {
					tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

					KeyStore keyStore;
					// Build.VERSION.SDK is a string, so it is parsed before comparing API levels.
					if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						keyStore = KeyStore.getInstance("AndroidCAStore");
					} else {

						String filename = System.getProperty("javax.net.ssl.trustStore");
						if (filename == null) {
							filename = System.getProperty("java.home") + File.separator
									+ "etc" + File.separator
									+ "security" + File.separator
									+ "cacerts.bks";
						}

						keyStore = KeyStore.getInstance("BKS");
						try {
							// Each password attempt opens the file again, and the first one that
							// loads ends the chain.
							keyStore.load(new FileInputStream(filename), "changeit".toCharArray());
						} catch (Exception e) {
							BackupLog.log(Level.INFO, "Unable to load system root key store with pass 'changeit' ", e);
							try {
								keyStore.load(new FileInputStream(filename), "Blank".toCharArray());
							} catch (Exception e1) {
								BackupLog.log(Level.INFO, "Unable to load system root key store with pass 'Blank'", e1);
								try {
									keyStore.load(new FileInputStream(filename), "Pass".toCharArray());
								} catch (Exception e2) {
									BackupLog.log(Level.INFO, "Unable to load system root key store with pass Pass ", e2);
									try {
										keyStore.load(new FileInputStream(filename), "testtest".toCharArray());
									} catch (Exception e3) {
										BackupLog.log(Level.INFO, "Unable to load system root key store with pass 'testtest' ", e3);
									}
								}
							}
						}
					}

					tmf.init(keyStore);
					trustManagerSet = tmf.getTrustManagers();

				} catch (Exception e) {
					BackupLog.log(Level.WARNING, "Unable to get system trust key store");
					trustManagerSet = new TrustManager[]{};
				}
			}
			return trustManagerSet;
		}
	}

	/**
	 * Default wrapper: it runs the connection test and uses the normal read timeout.
	 */
	public HttpUrlConnectionWrapper() {
		this(true, false);
	}

	/**
	 * Also keeps the connection test on; it only changes the protocol version.
	 */
	public HttpUrlConnectionWrapper(int version, boolean toUseForLightOps) {
		this(true, toUseForLightOps);
		mProtocolVersion = version;
	}

	/**
	 * Starts from the NetSettings host, ports and content type, as a POST without keep-alive.
	 */
	public HttpUrlConnectionWrapper(boolean supportTestConnection, boolean toUseForLightOps) {
		mHost = NetSettings.HOST;
		mPort = Integer.parseInt(NetSettings.PORT);
		mSSLPort = Integer.parseInt(NetSettings.SSL_PORT);
		mPage = null;
		mUrlAuthentication = false;
		mContentType = NetSettings.CONTENT_TYPE;
		mRequestMethod = RequestMethod.POST;
		mKeepAlive = false;

		isToTestConnection = supportTestConnection;

		mConnectionTimeout = NetSettings.CONNECTION_TIMEOUT;
		// Light operations use the light read timeout, which also becomes the SecureIO write
		// timeout.
		mReadTimeout = (toUseForLightOps) ? NetSettings.LITE_READ_WRITE_IO_TIMEOUT : NetSettings.READ_WRITE_IO_TIMEOUT; //todo do we need to differentiate readtimeout?

		mSecureIO = new SecureIO(mReadTimeout);
	}

	/**
	 * Builds a new connection for one attempt. prepareConnection runs first so the page and query
	 * fields it sets reach composeUrl. Headers set directly on the connection are rebuilt on every
	 * attempt, while headers set through setRequestProperty are cached for retries. The body is
	 * not cleared between attempts, so a retry resends the same bytes.
	 */
	private void prepareRequest(boolean reuseCached) throws IOException {
		try {
			mConListener.prepareConnection(this);

			// Credentials become query fields only when both are non-empty and are not already in
			// the URL user info.
			if(!mUrlAuthentication && mLogin != null && !mLogin.equals("") && mPassword != null && !mPassword.equals("")){
				mQueryPairs.put(KEY_NAME_LOGIN, mLogin);
				mQueryPairs.put(KEY_NAME_PASSWORD, mPassword);
			}
			URL url  = new URL(composeUrl());
			mHttpURLConnection = (HttpURLConnection) url.openConnection();
			// Static flag, so the endpoint is logged once per process.
			if(!isLoggedHost){
				BackupLog.log(Level.INFO, "Opened connection to [" + describeEndpoint(url) + "]");
				isLoggedHost = true;
			}

			// Above API level 4, each attempt gets a new TLS context over the shared trust
			// manager. The cast holds because composeUrl uses https whenever mUseSecureConnection
			// is set.
			if(mUseSecureConnection && Integer.parseInt(Build.VERSION.SDK) > 4){
				try {
					// Trust the bundled certificates, or the platform store when none are bundled
					SSLContext sslcontext = SSLContext.getInstance("TLS");
					CustomX509TrustManager tm =  CustomX509TrustManager.getInstance(GProp.APPLICATION_CONTEXT);
					sslcontext.init(null, new TrustManager[] { tm }, new SecureRandom());
					((HttpsURLConnection)mHttpURLConnection).setSSLSocketFactory(sslcontext.getSocketFactory());

				} catch (Exception e) {
					BackupLog.log(Level.SEVERE, "Unable to override SSL security params", e);
					// A TLS setup failure surfaces as an IOException, which doConnection counts as
					// a failed attempt.
					throw new IOException("Unable to override SSL certificate properties: " + e);
				}
			}

			// Once true it stays true for this instance; otherwise the NetSettings default
			// applies.
			mKeepAlive = (mKeepAlive) ? mKeepAlive : NetSettings.KEEP_ALIVE;
			mHttpURLConnection.setRequestProperty("Connection", mKeepAlive ? "keep-alive" : "close");
			mHttpURLConnection.setRequestProperty("User-Agent", NetSettings.USER_AGENT);
			mHttpURLConnection.setRequestProperty("Cache-Control", "no-cache");
			mHttpURLConnection.setRequestProperty("Pragma", "no-cache");
			mHttpURLConnection.setRequestProperty("Accept", "*/*");
			// Asks for an unencoded body so that Content-Length counts the bytes processResponse
			// reads.
			mHttpURLConnection.setRequestProperty("Accept-Encoding", "identity");
            // The string "NULL" means no Content-Type header is sent here.
            if (!"NULL".equals(mContentType)) {
                mHttpURLConnection.setRequestProperty("Content-Type", mContentType);
            }
			mHttpURLConnection.setRequestProperty("X-APP_PROFILE", Integer.toString(NetSettings.profile.ordinal()));
			mHttpURLConnection.setRequestProperty("X-Protocol", Integer.toString(mProtocolVersion));
			mHttpURLConnection.setRequestProperty("X-VAYO-LANG", GProp.appProperties.language.getName());

			if (NetSettings.IMEI != null) {
				mHttpURLConnection.setRequestProperty("X-IMEI", NetSettings.IMEI);
			}
			mHttpURLConnection.setRequestProperty("X-Handset_Platform", NetSettings.HANDSET_PLATFORM);

			if (NetSettings.MSISDN != null) {
				mHttpURLConnection.setRequestProperty(NetSettings.HTTP_MSISDN_HEADER_NAME, NetSettings.MSISDN);
			}
			if (NetSettings.IMSI != null) {
				mHttpURLConnection.setRequestProperty("X-IMSI", NetSettings.IMSI);
			}

			if (mUseSecureConnection) {
				mHttpURLConnection.setRequestProperty("X-UKEY", (GProp.appProperties.uKey == null) ? "" : GProp.appProperties.uKey);
				mHttpURLConnection.setRequestProperty("X-SMSKEY", (GProp.appProperties.smsKey == null) ? "" : GProp.appProperties.smsKey);
			}
			// For three listed profiles the uKey, or "", is also sent as X-PID.
			if (NetSettings.profile == NetSettings.ProfileName.PELE ||
					NetSettings.profile == NetSettings.ProfileName.ORANGE ||
					NetSettings.profile == NetSettings.ProfileName._012) {
				mHttpURLConnection.setRequestProperty("X-PID", (GProp.appProperties.uKey != null) ? GProp.appProperties.uKey : "");
			}

			if (cookie != null) {
				if (!cookie.isEmpty()) {
					mHttpURLConnection.setRequestProperty("Cookie", cookie.toString());
				}
			}

			// Three cases: a pending timeout ID sends only that ID and skips the listener; a retry
			// replays the cached headers; a fresh attempt clears the cache and lets the listener
			// set headers and data.
			if(mRetransmitID == null){
				if(reuseCached){
					mCache.prepareRequest(mHttpURLConnection);
				}
				else{
					mCache.clearCache();
					mConListener.prepareHeadersAndData(this);
				}
			}else{
				BackupLog.log(Level.INFO, "Retransmitting with TIMEOUT_ID "+ mRetransmitID);
				prepareTimeoutIdRequest(mRetransmitID);
			}

			// A process-wide counter that rises on every attempt, retries included: the first
			// request sends 1 and its retry sends 2. Because it goes through setRequestProperty,
			// the cached copy is replayed on a retry and then overwritten with the new value.
			setRequestProperty("X-VAYO-ID", String.valueOf(uniqueID.incrementAndGet()));

			// For a POST with no body, the query fields become a URL-encoded form body, and its
			// Content-Type replaces any set earlier. After a timeout ID request the body is only
			// the timeout field, because prepareTimeoutIdRequest cleared the fields after the
			// credentials were added.
			if(mOutBuffer == null && mRequestMethod == RequestMethod.POST){
				setOutputBuffer(composeQueryString().getBytes());
				mContentType = "application/x-www-form-urlencoded;charset=UTF-8";
				mHttpURLConnection.setRequestProperty("Content-Type", mContentType);
			}

			mHttpURLConnection.setRequestMethod(mRequestMethod.name());
			mHttpURLConnection.setDoInput(true);

			if(mRequestMethod == RequestMethod.POST){
				// An empty body, for example from an empty query string, is replaced by a one-pair
				// placeholder.
				if(mOutBuffer==null || mOutBuffer.length == 0){
					mHttpURLConnection.setDoInput(true);
					// a POST never goes out with an empty body
					mOutBuffer = ("n=v").getBytes();
					mObLength = mOutBuffer.length;
				}

				mHttpURLConnection.setDoOutput(true);
				// Uses mObLength rather than the array length so the declared length matches the
				// slice that outputStreamWriter writes.
				mHttpURLConnection.setFixedLengthStreamingMode(mOutBuffer != null ? mObLength : 0);
			}

			mHttpURLConnection.setConnectTimeout(mConnectionTimeout);
			mHttpURLConnection.setReadTimeout(mReadTimeout);

		} catch(Exception e){
			// Any failure in preparation reaches doConnection as an IOException that carries the
			// original exception's text.
			throw new IOException("Exception: "+e);
		}
	}

	// user info and query may carry the login and password, so they are left out of the log
	private static String describeEndpoint(URL url){
		// The port is added only when the URL names one; getPort returns -1 otherwise.
		return url.getProtocol() + "://" + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "") + url.getPath();
	}

	/**
	 * An empty header value counts as none. The return tells whether an ID is now pending: absent
	 * or "" gives false, any other text gives true.
	 */
	private boolean setRetransmitID(String retransmitID) {
		if (retransmitID != null) {
			if (retransmitID.equals("")) {
				retransmitID = null;
			}
		}
		mRetransmitID = retransmitID;
		return mRetransmitID != null;
	}

	/**
	 * Clears the body and the query fields, so the POST step in prepareRequest rebuilds the body
	 * from this single field. Clearing the ID keeps the next prepareRequest out of this branch
	 * unless a new header arrives.
	 */
	private void prepareTimeoutIdRequest(String timeoutID){
		mOutBuffer = null;
		mHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		mQueryPairs.clear();
		mQueryPairs.put("Vayotimeout", timeoutID);
		setRetransmitID(null);
	}

	/**
	 * Needs an open connection, so it is meant for prepareHeadersAndData or later. It also records
	 * the header for replay on retries.
	 */
	public void setRequestProperty(String field, String newValue){
		mCache.put(field, newValue);
		mHttpURLConnection.setRequestProperty(field, newValue);
	}

	/**
	 * A null field or value is ignored. A "file" value is Base64-encoded from its UTF-8 bytes
	 * before it is stored; if encoding fails the stack trace is printed and the field is left
	 * unset.
	 */
	public void setQueryProperty(String field, String value){
		if(field != null && value != null){
			if(field.equals("file")){
				try {
					ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream(value.length()*4);
					Base64_Custom.encode(value.getBytes("UTF-8"), arrayOutputStream);
					mQueryPairs.put(field, arrayOutputStream.toString());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				mQueryPairs.put(field, value);
			}
		}
	}

    public void setContentType(String global) {
    }

	/**
	 * HttpURLConnection reports -1 when the length is not known.
	 */
	public int getContentLength() {
		return mHttpURLConnection.getContentLength();
	}

	public void setOutputBuffer(byte[] buffer){
		setOutputBuffer(buffer, 0, buffer.length);
	}

	/**
	 * Stores the caller's array reference without copying, so the array must not change before the
	 * request is sent.
	 */
	public void setOutputBuffer(byte[] buffer, int offset, int length){
		this.mObOffset = offset;
		this.mObLength = length;
		this.mOutBuffer = buffer;
	}

	public byte[] getOutputBuffer(){
		return mOutBuffer;
	}

	public byte[] getInputBuffer(){
		return mInBuffer;
	}

	/**
	 * Gives -1 on an IOException, unlike the private getResponseCode, which logs and rethrows
	 * socket errors.
	 */
	public int getResponceCode(){
		try{
			return mHttpURLConnection.getResponseCode();
		}catch (IOException e){
			return RESPONSE_CODE_UNKNOWN;
		}
	}

	public String getHeaderField(String key){
		return mHttpURLConnection.getHeaderField(key);
	}

	public void setMaxRetransmits(int maxRetransmits){
		this.maxRetransmits = maxRetransmits;
	}

	/**
	 * Writes the slice in 64 KB pieces and returns -1 if aborted, 0 otherwise. Example: 150,000
	 * bytes gives two full writes covering 131,072 bytes, then the 18,928-byte remainder at offset
	 * + 131,072. Exactly 65,536 bytes takes the single-write branch. The abort flag is polled only
	 * around the second and later full writes.
	 */
	private int outputStreamWriter(OutputStream outputStream, byte[] data, int offset, int length)throws Exception{
		if(length > 0){
			if(length>(64*1024)) {
				int batches = length / (64*1024);
				if(batches>0){
					mSecureIO.write(outputStream, data, offset, 64*1024);
				}
				for (int i = 1; i < batches; i++) {
					if(isToAbort) {
						return -1;
					}
					mSecureIO.write(outputStream, data, offset+(64*1024)*i, (64*1024));

					if(isToAbort) {
						return -1;
					}
				}
				int residue = length%(64*1024);
				if(residue > 0){
					if(batches>0){
						mSecureIO.write(outputStream, data, offset+length-residue, residue);
					}else{
						mSecureIO.write(outputStream, data, offset+length-residue, residue);
					}
				}
			}else{
				mSecureIO.write(outputStream, data, offset, length);
			}
		}
		return 0;
	}

	/**
	 * Connects and then writes the body. On an abort it returns quietly, leaving doConnection's
	 * next check to close the connection. Errors are logged and rethrown, so they count as a
	 * failed attempt.
	 */
	private void sendRequest() throws Exception{
		OutputStream outputStream = null;
		try {

			mHttpURLConnection.connect();
			if(isToAbort) return;

			//Only true if POST
			if(mOutBuffer != null && mOutBuffer.length > 0) {
				outputStream = mHttpURLConnection.getOutputStream();
				if(isToAbort) return;
				if(outputStreamWriter(outputStream, mOutBuffer, mObOffset, mObLength)!=0){
					return;
				}
			}


		} catch (Exception e){
			BackupLog.log(Level.INFO, "Connection error occurred", e);
			throw e;
		}
	}

	/**
	 * A socket timeout while waiting for the status becomes the timeout sentinel instead of an
	 * exception; other socket errors are logged and rethrown.
	 */
	private int getResponseCode() throws Exception{
		int responseCode;
		try{
			responseCode = mHttpURLConnection.getResponseCode();
		}catch(SocketTimeoutException e){
			BackupLog.log(Level.INFO, "Socket getting responce timed out unable to connect to ["+describeEndpoint(mHttpURLConnection.getURL())+"]");
			responseCode = 9999999;
		}catch(SocketException e){
			BackupLog.log(Level.INFO, "Socket getting exception unable to connect to ["+describeEndpoint(mHttpURLConnection.getURL())+"]");
			throw e;
		}
		return responseCode;
	}

	/**
	 * Buffered mode reads at most 64 KB per call: up to the declared Content-Length when the
	 * header is present, or until end of stream when it is missing. Example: Content-Length
	 * 100,000 reads 65,536 and then 34,464 bytes. A declared 0 reads nothing and leaves an empty
	 * array. On an abort it returns with mInBuffer unset.
	 */
	private void processResponse() throws Exception{
		boolean toProcRawStream = mConListener.isToProcessRawStream();
		InputStream inputStream = mHttpURLConnection.getInputStream();

		if(!toProcRawStream){
			int contentLength = mHttpURLConnection.getHeaderFieldInt("Content-Length", 0);
			// getHeaderFieldInt returns 0 for a missing header too, so this flag tells "no header"
			// apart from a declared 0.
			boolean unknownLength = mHttpURLConnection.getHeaderField("Content-Length") == null;
			if(contentLength < 0) throw new Exception("Invalid Content-Length [" + contentLength + "]");
			ByteArrayOutputStream received = new ByteArrayOutputStream(unknownLength ? 64*1024 : Math.min(contentLength, 64*1024));
			byte[] chunk = new byte[64*1024];
			int len;
			int inBufOffset = 0;
			if(contentLength > 0 || unknownLength) {
				while(!isToAbort) {
					len = inputStream.read(chunk, 0, unknownLength ? chunk.length : Math.min(chunk.length, contentLength - inBufOffset));
					if (len == -1)
						break;

					received.write(chunk, 0, len);
					inBufOffset += len;
					if(!unknownLength && inBufOffset >= contentLength)
						break;
				}
				if(isToAbort) return;
			}
			mInBuffer = received.toByteArray();
			// A stream that ends early leaves fewer bytes than declared; this throws after
			// mInBuffer has been set.
			if(!unknownLength && inBufOffset != contentLength) throw new Exception("Buffer size is unequal declared by Content-Length");
		}

		// Listener failures become CriticalException, which ends doConnection without a retry;
		// RetransmitException passes through unchanged.
		try{
			if(!toProcRawStream){
				mConListener.postProcessingConnection(this);
			}else{
				mConListener.postProcessingRawStream(this, inputStream);
			}
		}catch(RetransmitException e){
			throw e;
		}catch(Exception e){
			throw new CriticalException(e);
		}
	}

	private static boolean isLoggedHost = false;
	private static final AtomicInteger uniqueID = new AtomicInteger(0);

	/**
	 * Starts with no failed attempts, and a timeout is retried like any other failure.
	 */
	public void doConnection(ConnectionListener connectionListener) throws Exception{
		doConnection(connectionListener, 0, false);
	}

	/**
	 * Returns the count of failed attempts at exit, so a caller can pass an earlier count to carry
	 * on a shared budget; a vetoed call returns 0 without connecting. It throws when the budget is
	 * used up, on a critical error, or on a timeout when toThrowTimeoutExc is set. clearStates
	 * always runs at the end, so body, fields and headers must be set again for the next call.
	 */
	public int doConnection(ConnectionListener connectionListener, int retransmitCountOffset, boolean toThrowTimeoutExc) throws Exception{

		if(!isToProceed(this)){
			return 0;
		}

		mConListener = connectionListener;
		boolean reuseCache = false;
		try{

			// A failed connection test propagates as an IOException and is not retried.
			if(isToTestConnection){
				decideWhichConnectionTypeToUse();
				if(isToAbort) {
					BackupLog.log(Level.INFO, "Aborting connection as a result of user request");
					return retransmitCountOffset;
				}
			}

			// only failed attempts are counted, server requested retransmissions are not
			while (retransmitCountOffset <= maxRetransmits) {

				try {
					try {
						// The secure flag is recomputed on every attempt, because the network can
						// change between retries; this overrides what
						// decideWhichConnectionTypeToUse chose.
						ConnectivityManager connMng = (ConnectivityManager)GProp.APPLICATION_CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo connection = connMng.getActiveNetworkInfo();
						if(connection != null && connection.getType() == ConnectivityManager.TYPE_WIFI){
							mUseSecureConnection = NetSettings.USE_SECURE_WIFI_CONNECTION;
						}else{
							mUseSecureConnection = NetSettings.USE_SECURE_MOBILE_DATA_CONNECTION;
						}

						if(isToAbort) {
							closeConnection();
							return retransmitCountOffset;
						}
						prepareRequest(reuseCache);
						if(isToAbort) {
							closeConnection();
							return retransmitCountOffset;
						}
						sendRequest();
						if(isToAbort) {
							closeConnection();
							return retransmitCountOffset;
						}
						int responseCode = getResponseCode();
						if(isToAbort) {
							closeConnection();
							return retransmitCountOffset;
						}

						if (responseCode < 0) {
							throw new Exception("Internal connection error. [" + responseCode + "]");
						}

						if (responseCode == RESPONSE_CODE_SOCKET_TIMEOUT) {
							throw new SocketTimeoutException("Socket Timeout Exception");
						}

						// Redirects fail at once as a critical error, without a retry.
						if (responseCode >= 300 && responseCode < 400) {
							throw new CriticalException("Host redirection is not supported.[" + responseCode + "]");
						}

						// Client and server errors count as a failed attempt and are retried.
						if (responseCode >= 400 && responseCode < 600) {
							throw new Exception("Unresolved connection error [" + responseCode + "]");
						}

						// A 1xx response with the timeout header resends with that ID without
						// using up a failed attempt.
						if (responseCode >= 100 && responseCode < 200) {
							if(setRetransmitID(mHttpURLConnection.getHeaderField(TIMEOUT_FIELD_NAME))){
								closeConnection();
								reuseCache = true;
								continue;
							}else{
								throw new Exception("1xx informational response code.[" + responseCode + "]");
							}
						} else if (responseCode >= 200 && responseCode < 300) {

							// Set-Cookie replaces the pairs, and the second header's pairs are
							// merged in.
							cookie.parseCookie(mHttpURLConnection.getHeaderField("Set-Cookie"));
							cookie.parseCookie(mHttpURLConnection.getHeaderField("X-ASPSESSIONID"), true);

							// A 2xx response carrying the timeout header is resent with the ID,
							// and its body is not processed.
							if(setRetransmitID(mHttpURLConnection.getHeaderField(TIMEOUT_FIELD_NAME))){
								BackupLog.log(Level.WARNING, "VayoTimeout");
								closeConnection();
								reuseCache = true;
								continue;
							}
							processResponse();
							closeConnection();
							return retransmitCountOffset;
						} else {
							throw new Exception("Unhandled response code. [" + responseCode + "]");
						}

					} catch (CriticalException cE) {
						// Rethrown as a plain Exception from this handler, it skips the retry
						// handler and leaves the loop.
						BackupLog.log(Level.SEVERE, "Critical exception occurred.", cE);
						throw new Exception(cE.getMessage());
					} catch (Exception eE) {
						BackupLog.log(Level.SEVERE, "Exception occurred.", eE);
						// An abort during a failure returns the count quietly instead of retrying.
						if(isToAbort) {
							closeConnection();
							return retransmitCountOffset;
						}
						// The budget is checked before the increment: with a budget of 3, the
						// failure at count 3 throws.
						if (retransmitCountOffset >= maxRetransmits) {
							throw new Exception("The request failed after " + retransmitCountOffset + " tries.");
						}
						retransmitCountOffset++;
						closeConnection();
						retransmitSleep(RETRANSMIT_DELAY);

						// The timeout exception is thrown only after the count has risen and the
						// pause has run.
						if(toThrowTimeoutExc &&
								(eE instanceof SocketTimeoutException || eE instanceof SecureIOTimeoutException)){
							throw new TimeoutException(eE.getMessage());
						}

						reuseCache = true;
					}
				} catch (Throwable t) {
					closeConnection();
					throw t;
				}
			}
		}finally{
			clearStates();
		}

		// Reached only when the starting count already exceeds maxRetransmits, for example 5 with
		// a budget of 3, in which case no request is sent.
		return retransmitCountOffset;
	}

	/**
	 * Example: 5000 ms gives 50 sleeps of 100 ms, each preceded by an abort check; values under
	 * 100 give no pause.
	 */
	private void retransmitSleep(int millis){

		millis = millis/100;

		for(int i=0; i<millis; i++){
			if(isToAbort){
				return;
			}
			SystemClock.sleep(100);
		}
	}

	/**
	 * The flag stays set until resetAbort, because clearStates leaves it alone; a later
	 * doConnection on this instance returns at its first abort check.
	 */
	public void abort(){
		isToAbort = true;
	}

	public void resetAbort(){
		isToAbort = false;
	}

	public void disconnect(){
		closeConnection();
		clearStates();
	}

	/**
	 * Disconnect errors are ignored, and the field is always nulled so later calls know no attempt
	 * is open.
	 */
	private void closeConnection(){
		if(mHttpURLConnection != null){
			try {
				mHttpURLConnection.disconnect();

			} catch (Exception e) {
			} finally{
				mHttpURLConnection = null;
			}
		}
	}

	/**
	 * Resets the per-request state only. The cookie, abort flag, page, request method and endpoint
	 * are kept.
	 */
	public void clearStates(){
		mRetransmitID = null;
		mRetryCount = 0;
		mCache.clearCache();
		mQueryPairs.clear();

		mObLength = 0;
		mObOffset = 0;
		mOutBuffer = null;
		mInBuffer = null;

		mContentType = NetSettings.CONTENT_TYPE;
		maxRetransmits = NetSettings.CONNECTION_MAX_TRIES;
	}

	public static void clearCookies() {
		cookie.clear();
	}

	// requests the test page and expects an "OK" body to confirm the connection works
	private void testConnectionValidity() throws Exception{
		// Uses its own wrapper with the test turned off, so it cannot recurse, and with the light
		// timeout. Only a body equal to "OK", ignoring case, passes. An empty body or "Fail" fails
		// with its own message, and failures are retried within that wrapper's budget before the
		// exception reaches the caller.
		new HttpUrlConnectionWrapper(false, true).doConnection(new ConnectionListener() {

			int mConnectionLogicTries = 0;

			@Override
			public void prepareConnection(HttpUrlConnectionWrapper connectWrapper) {
				connectWrapper.mPage = "mobile/testAPN.ashx";
			}

			@Override
			public void prepareHeadersAndData(HttpUrlConnectionWrapper connectWrapper) {

			}

			@Override
			public boolean isToProcessRawStream() {
				return false;
			}

			@Override
			public void postProcessingConnection(HttpUrlConnectionWrapper connectWrapper) throws Exception {
				if(connectWrapper.getInputBuffer() == null || connectWrapper.getInputBuffer().length<1){
					throw new Exception("Unable to check connection for simple communication, no responce body");
				}
				if(new String(connectWrapper.getInputBuffer(), "UTF-8").equalsIgnoreCase("Fail")){
					throw new Exception("Received 'Fail' responce from server");
				}
				else if(!new String(connectWrapper.getInputBuffer(), "UTF-8").equalsIgnoreCase("OK")){
					throw new Exception("Unable to check connection for simple communication, positive connection value has not found");
				}
			}

			@Override
			public void postProcessingRawStream(HttpUrlConnectionWrapper connectWrapper, InputStream rawStream) throws Exception {
			}

		});
	}

	/**
	 * Sets the secure flag from the network type. The test request runs only when the provider
	 * setting enables it and the active network differs from the last one tested. Success records
	 * the network so later calls skip the test. Failure clears it, so the next call tests again,
	 * and is rethrown as an IOException. Other exceptions are logged and swallowed.
	 */
	private void decideWhichConnectionTypeToUse() throws IOException{
		try {
			ConnectivityManager connMng = (ConnectivityManager)GProp.APPLICATION_CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo connection = connMng.getActiveNetworkInfo();
			if(connection != null && connection.getType() == ConnectivityManager.TYPE_WIFI){
				mUseSecureConnection = NetSettings.USE_SECURE_WIFI_CONNECTION;
			}else{
				mUseSecureConnection = NetSettings.USE_SECURE_MOBILE_DATA_CONNECTION;
			}

			if(GProp.ProviderSetting.isToUseConnectionTestApn() &&
					!NetworkStateReceiver.isNetworkInfoEquals(connection, NetworkStateReceiver.lastUsedNetwork)){
				try{
					testConnectionValidity();
					NetworkStateReceiver.lastUsedNetwork = connection;

					ConnectivityManager connMngNew = (ConnectivityManager)GProp.APPLICATION_CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo connectionNew = connMngNew.getActiveNetworkInfo();

					// Recomputed after the test because the network may have changed meanwhile.
					// With no active network it is now false, whereas before the test the mobile
					// data setting applied.
					mUseSecureConnection =  ((NetSettings.USE_SECURE_MOBILE_DATA_CONNECTION && connectionNew != null && connectionNew.getType() != ConnectivityManager.TYPE_WIFI) ||
							(NetSettings.USE_SECURE_WIFI_CONNECTION && connectionNew != null && connectionNew.getType() == ConnectivityManager.TYPE_WIFI)) ? true : false;

				}catch(Exception exc){
					NetworkStateReceiver.lastUsedNetwork = null;
					throw new IOException("decideWhichConnectionTypeToUse(): " + exc);
				}
			}
		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, "Unable to decide connection type to use");
			// Only IOExceptions escape, so a failed test stops doConnection while other errors let
			// it go on.
			if(e instanceof IOException) throw (IOException) e;
		}
	}

	private String composeUrl(){
		StringBuilder url = new StringBuilder();
		url.append((mUseSecureConnection) ? "https://" : "http://");
		if(mUrlAuthentication && mLogin != null){
			url.append(mLogin).append(":").append((mPassword!=null)? mPassword : "").append("@");
		}
		url.append(mHost);
		if (!mUseSecureConnection && mPort != 80){
			url.append(":").append(mPort);
		}else if(mUseSecureConnection && mSSLPort != 443){
			url.append(":").append(mSSLPort);
		}
		if(mPage != null){
			url.append("/").append(mPage);
		}
		if(mRequestMethod == RequestMethod.GET){
			String queryString = composeQueryString();
			if(queryString != null && !queryString.equals("")){
				url.append("?");
				url.append(queryString);
			}
		}
		return url.toString();
	}

	/**
	 * Each key and value is URL-encoded as UTF-8 and pairs are joined by '&' in HashMap iteration
	 * order; {a="x y"} gives "a=x+y" and an empty map gives "".
	 */
	private String composeQueryString(){
		StringBuilder query = new StringBuilder();
		if(mQueryPairs == null) return null;

		try{
			for(Map.Entry<String, String> entry : mQueryPairs.entrySet()){
				if(query.length()>0) query.append("&");
				query.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				query.append("=");
				query.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		}catch(UnsupportedEncodingException e){
			return null;
		}
		return query.toString();
	}

	/**
	 * Recreates the shared cookie if it is null, so callers always get an instance.
	 */
	public static Cookie getCookie(){
		if(cookie == null)
			cookie = new Cookie();
		return cookie;
	}

	public static void main(String[] args) {

	}

}
