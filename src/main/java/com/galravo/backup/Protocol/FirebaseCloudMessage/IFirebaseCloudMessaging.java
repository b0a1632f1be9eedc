/*
 * Contract shared by the Firebase delegate and its mock: register delivers a token through the
 * listener.
 */
package com.galravo.backup.Protocol.FirebaseCloudMessage;

import java.io.IOException;

public interface IFirebaseCloudMessaging {
	void register(FirebaseTaskListener listener) throws IOException;
}
