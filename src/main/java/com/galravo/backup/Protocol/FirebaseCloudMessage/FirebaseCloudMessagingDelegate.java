/*
 * Firebase Cloud Messaging behind IFirebaseCloudMessaging. getInstance lazily creates one shared
 * delegate and turns on Firebase auto-initialisation the first time. register asks Firebase for
 * the instance ID asynchronously, then hands the token or the error to the listener.
 */
package com.galravo.backup.Protocol.FirebaseCloudMessage;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

public class FirebaseCloudMessagingDelegate implements IFirebaseCloudMessaging {
    private static IFirebaseCloudMessaging instance;

    private FirebaseCloudMessagingDelegate(Context context) {
    }

    /**
     * The null check has no locking. Auto-init is switched on only when the instance is first
     * created, so later calls return the same object without touching Firebase settings.
     */
    public static IFirebaseCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseCloudMessagingDelegate(context);
            if (!FirebaseMessaging.getInstance().isAutoInitEnabled()) {
                FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            }
        }
        return instance;
    }

    public void register(final FirebaseTaskListener listener) throws IOException {
        // The call returns at once and the result arrives later in onComplete, so callers must
        // wait for the listener rather than expect a token when register returns.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // Each completion fires exactly one callback: onFailed with the task's exception,
                // or onSuccess with the token.
                if (!task.isSuccessful()) {
                    listener.onFailed(task.getException());
                    return;
                }
                listener.onSuccess(task.getResult().getToken());
            }
        });
    }
}
