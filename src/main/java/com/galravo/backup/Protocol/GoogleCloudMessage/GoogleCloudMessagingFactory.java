/*
 * Returns GoogleCloudMessagingDelegate, loaded by reflection, when GProp enables messaging, and
 * GoogleCloudMessagingMock otherwise.
 */
package com.galravo.backup.Protocol.GoogleCloudMessage;

import android.content.Context;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;

import java.lang.reflect.Method;
import java.util.logging.Level;

public class GoogleCloudMessagingFactory {
    public static IGoogleCloudMessaging getInstance(Context context) {
        try {
            // The flag check sits inside the try, so a failure here or while loading logs a
            // warning and falls back to the mock.
            if (GProp.isGCM_Enabled()) {
                Class<?> clazz = Class.forName("com.galravo.backup.Protocol.GoogleCloudMessage.GoogleCloudMessagingDelegate");
                Method creator = clazz.getMethod("getInstance", new Class<?>[]{Context.class});
                return (IGoogleCloudMessaging) creator.invoke(null, context);
            }
        }catch (Exception e){
            BackupLog.log(Level.WARNING, "GoogleCloudMessagingDelegate is unavailable loading Mock", e);
        }
        return GoogleCloudMessagingMock.getInstance(context);
    }
}
