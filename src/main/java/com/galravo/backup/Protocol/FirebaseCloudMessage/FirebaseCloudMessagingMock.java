/*
 * Fallback messaging implementation the factory returns when the Firebase delegate cannot be
 * loaded; it keeps one lazily created instance and ignores the Context.
 */
package com.galravo.backup.Protocol.FirebaseCloudMessage;

import android.content.Context;

import java.io.IOException;

final class FirebaseCloudMessagingMock implements IFirebaseCloudMessaging {
    private static IFirebaseCloudMessaging instance;

    private FirebaseCloudMessagingMock(Context context) {
    }

    public static IFirebaseCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseCloudMessagingMock(context);
        }
        return instance;
    }

    @Override
    public void register(FirebaseTaskListener listener) throws IOException {
        // Reports success immediately with an empty token; a null listener is skipped.
        if (listener != null)
            listener.onSuccess("");
    }
}
