/*
 * Obtains a Firebase Cloud Messaging token and stores it in app properties together with the
 * current app version, then persists them. If a session cookie exists and the token is non-empty,
 * the nested RegisterToken transaction sends the token to the server as command 9. It then reads
 * back a status from a RESPONSE element. Results arrive through the listener callbacks passed to
 * the factory.
 */
package com.galravo.backup.Protocol;

import android.text.TextUtils;
import android.util.Xml;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.Protocol.FirebaseCloudMessage.FirebaseCloudMessagingFactory;
import com.galravo.backup.Protocol.FirebaseCloudMessage.FirebaseTaskListener;
import com.galravo.backup.network.HttpUrlConnectionWrapper;
import com.galravo.backup.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;

public class RegisterPushToken {

	public void register(){
		try {

			FirebaseCloudMessagingFactory.getInstance(GProp.APPLICATION_CONTEXT).register(new FirebaseTaskListener() {
				@Override
				public void onSuccess(String token) {
					// A failure while storing or persisting is only logged, and the code still
					// goes on to the server registration below.
					try {
						GProp.appProperties.gcmRegistrationToken = token;
						GProp.appProperties.gcmRegistrationTokenAppVersion = GProp.APPLICATION_VERSION_ID;
						BackupLog.log(Level.INFO, String.format("Registered to Firebase Cloud Messaging service token[%s] appVer[%d]", GProp.appProperties.gcmRegistrationToken, GProp.appProperties.gcmRegistrationTokenAppVersion));
						GProp.WriteProperties();
					} catch (Exception ex) {
						BackupLog.log(Level.WARNING, "Unable to retrieve and save Firebase Messaging token", ex);
					}

					if (HttpUrlConnectionWrapper.getCookie().isEmpty()) {
						return; /* no session cookie: the user isn't logged in */
					}

					if (!TextUtils.isEmpty(GProp.appProperties.gcmRegistrationToken)) {
						try {
							// Any error from the server call is discarded, so the registration
							// outcome is not reported from here.
							new RegisterToken().connect();
						} catch (Throwable ex) {
						}
					}
				}

				@Override
				public void onFailed(Exception ex) {
					BackupLog.log(Level.WARNING, "Failed to retrieve Firebase Messaging token", ex);
				}
			});
		} catch (Exception ex){
			BackupLog.log(Level.SEVERE, "Failed to register Firebase user", ex);
		}
	}

	/**
	 * Sends the stored token with cmdID 9; success means the response's STATUS equals the
	 * REGISTRED value 1.
	 */
	class  RegisterToken extends AbstractTransaction {
		private int mStatus;
		private String mMessage;

		public RegisterToken() {
			super("mobile/command.ashx", null);
			// Starts as FINAL_ERROR, so the transaction reads as failed until a STATUS element
			// says otherwise.
			mStatus = ResponceState.FINAL_ERROR.bitWise;
		}

		public boolean isFailed() {
			return (mStatus != ResponceState.REGISTRED.bitWise);
		}

		public int getStatus() {
			return mStatus;
		}

		public String getMessage() {
			// Null becomes an empty string; otherwise surrounding whitespace is trimmed.
			return (mMessage == null) ? "" : (mMessage.trim());
		}

		@Override
		public void prepareHeadersAndData(HttpUrlConnectionWrapper httpHelper) {
			httpHelper.setQueryProperty("cmdID", "9");
			// An empty token is logged and the request goes out without apntoken.
			if (TextUtils.isEmpty(GProp.appProperties.gcmRegistrationToken)) {
				BackupLog.log(Level.SEVERE, "APN token is empty and won't be sent!");
			}
			else {
				httpHelper.setQueryProperty("apntoken", GProp.appProperties.gcmRegistrationToken);
			}
		}

		@Override
		public void postProcessingConnection(HttpUrlConnectionWrapper httpHelper) throws Exception {
			BackupLog.log(Level.INFO, "Server respond with:\n" + new String(httpHelper.getInputBuffer(), "UTF-8"));
			try {
				parseResponse(new ByteArrayInputStream(httpHelper.getInputBuffer()));
			} catch (Exception e) {
				mStatus = ResponceState.FINAL_ERROR.bitWise;
			}

		}

		/**
		 * Tag names compare case-insensitively, and STATUS and STATUSMSG are read only inside
		 * RESPONSE. STATUS text is converted with FINAL_ERROR (8) as the fallback value.
		 */
		public void parseResponse(ByteArrayInputStream input) throws Exception {
			boolean inTAG = false;

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(input, "UTF-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case (XmlPullParser.START_TAG):
						if (parser.getName().equalsIgnoreCase("RESPONSE"))
							inTAG = true;

						if (!inTAG)
							break;

						if (parser.getName().equalsIgnoreCase("STATUS")) {
							mStatus = Utils.toInt(parser.nextText(), ResponceState.FINAL_ERROR.bitWise);
						} else if (parser.getName().equalsIgnoreCase("STATUSMSG")) {
							mMessage = parser.nextText();
						}
						break;
					case (XmlPullParser.END_TAG):
						if (parser.getName().equalsIgnoreCase("RESPONSE"))
							inTAG = false;
						break;
				}

				/* do the next step */
				eventType = parser.next();
			}
		}
	}
}
