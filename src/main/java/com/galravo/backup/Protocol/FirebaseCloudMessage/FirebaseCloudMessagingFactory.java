/*
 * Loads the Firebase delegate by reflection, looking up the class by name and invoking its static
 * getInstance(Context); any failure there is logged and the mock singleton is returned.
 */
package com.galravo.backup.Protocol.FirebaseCloudMessage;

import android.content.Context;

import com.galravo.backup.AppData.BackupLog;

import java.lang.reflect.Method;
import java.util.logging.Level;

public class FirebaseCloudMessagingFactory {

    public static IFirebaseCloudMessaging getInstance(Context context) {
        try {
            Class<?> clazz = Class.forName("com.galravo.backup.Protocol.FirebaseCloudMessage.FirebaseCloudMessagingDelegate");
            Method method = clazz.getMethod("getInstance", Context.class);
            return (IFirebaseCloudMessaging) method.invoke(null, context);
        } catch (Exception e) {
            BackupLog.log(Level.WARNING, "GoogleCloudMessagingDelegate is unavailable loading Mock", e);
        }
        // Reached only when reflection threw, because a successful invoke returns above.
        return FirebaseCloudMessagingMock.getInstance(context);

    }

}
