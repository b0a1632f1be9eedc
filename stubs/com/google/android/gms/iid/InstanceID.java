// Stand-in for Play services' InstanceID (play-services-iid), which no registry serves.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

/**
 * Stand-in for Play services' InstanceID (play-services-iid is not served). It hands each call on
 * to Firebase's FirebaseInstanceId, which issues and deletes the same kind of sender tokens.
 */
public class InstanceID {
    private static final InstanceID INSTANCE = new InstanceID();

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public void deleteInstanceID() throws IOException {
        FirebaseInstanceId.getInstance().deleteInstanceId();
    }

    /**
     * Blocks until the token arrives, so it must not run on the main thread. The extras are not
     * passed on.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return FirebaseInstanceId.getInstance().getToken(authorizedEntity, scope);
    }
}
