/*
 * Empty service: onBind returns null, so binders get no interface and nothing runs.
 */
package com.galravo.backup.KitKatSMSRecieverStub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HeadlessSmsSendService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
