// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.wi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ibm.mce.sdk.job.MceSdkOneTimeJob;
import com.ibm.mce.sdk.task.MceSdkOneTimeTask;
import com.ibm.mce.sdk.task.MceSdkTaskScheduler;
import com.ibm.mce.sdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the MCE SDK's alarm receiver: when a queue listener's retry alarm fires, runs the
 * listener's job again with the task's extras. The intent's action is the listener's class name.
 */
public class BaseAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "BaseAlarmReceiver";

    public static Object getListener(String className) throws Exception {
        return Class.forName(className).newInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            QueueAlarmListener listener = (QueueAlarmListener) getListener(intent.getAction());
            Map<String, String> extras = new HashMap<String, String>();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    extras.put(key, bundle.getString(key));
                }
            }
            MceSdkOneTimeJob job = (MceSdkOneTimeJob) listener.getJobClass(context).newInstance();
            MceSdkTaskScheduler.startQueuedTask(context.getApplicationContext(), new MceSdkOneTimeTask(listener, job), extras, false);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to run the task of " + intent.getAction(), e);
        }
    }
}
