package com.galravo.backup.ReceiversServices;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppLogic.GProp;

public class BootUpService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					GProp.IS_AUTO_START = true;
					Intent bootUpAutoStart = new Intent(BootUpService.this, ConnectionService.class);
					bootUpAutoStart
							.putExtra(ServiceConstants.EXTRA_BACKUP_ACTION_TYPE, DBconstans.BackupActionType.Restore.name());
					bootUpAutoStart.putExtra(ServiceConstants.EXTRA_ITEMS_BIT_MASKS,
							GProp.defSyncProfile.getRawSyncValidItems(DBconstans.BackupActionType.Restore));
					bootUpAutoStart.putExtra(ServiceConstants.EXTRA_USE_NOTIFICATION_BAR, GProp.isToUseNotificationBar);
					bootUpAutoStart.putExtra(ServiceConstants.EXTRA_BACKUP_IS_AUTO, true);
					bootUpAutoStart.putExtra(ServiceConstants.EXTRA_IS_BACKGROUND, true);

					ContextCompat.startForegroundService(BootUpService.this, bootUpAutoStart);

				} catch (Exception e) {
					Log.e("BootUpService", "Failed to start auto-start sync", e);
				} finally {
					BootUpService.this.stopSelf();
				}
			}
		}).start();

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
