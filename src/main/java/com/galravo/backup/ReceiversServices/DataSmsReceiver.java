package com.galravo.backup.ReceiversServices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.gsm.SmsMessage;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.Protocol.SyncProfile.SyncProfile;
import com.galravo.backup.utils.Base64_Custom;
import com.galravo.backup.utils.RC4;

import java.util.logging.Level;

public class DataSmsReceiver extends BroadcastReceiver {
	public static long WAKEUP_SMS_TIMEOUT = 5000L;
	private static long lastReceivedTime = 0;
	// 0x30 = '0', 0x31 = '1'
	public final byte ACTION_TYPE_BACKUP = 0x30;
	public final byte ACTION_TYPE_RESTORE = 0x31;
	public final byte ACTION_TYPE_WIPE_AND_LOCK = 0x32;
	//0x30 = '0', 0x31 = '1'
	public final byte ACTION_FLAG_BACKGROUND = 0x30;
	public final byte ACTION_FLAG_FOREGROUND = 0x31;
	private static final String uMsgTag = "umsg=";
	private static boolean acceptMessages = true; // to prevent duplication
	private static boolean serviceLock = true; // cleared by the service to block incoming messages

	public static void suspendUI() { acceptMessages = false; }

	public static void resumeUI() { acceptMessages = true; }

	public static void suspendByService() {
		serviceLock = false;
	}

	public static void resumeByService() {
		serviceLock = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage currentSMS = null;
		StringBuilder sb = new StringBuilder();
		GProp.initApplicationData(context);

		try {
			Object[] rawMsgs = (Object[]) intent.getExtras().get("pdus");
			for (Object rawMsg : rawMsgs) {
				currentSMS = SmsMessage.createFromPdu((byte[]) rawMsg);
				sb.append(currentSMS.getMessageBody());
			}
			BackupLog.log(Level.INFO, "Received PDU " + currentSMS.getMessageBody());

			// The message is consumed, so it is not passed on to other receivers

			if (System.currentTimeMillis() - lastReceivedTime < WAKEUP_SMS_TIMEOUT || !acceptMessages || !serviceLock ||
				GProp.platformConfig.isCarPhone()) {
				// Ignore duplicated messages and messages while locked
				this.abortBroadcast();
				return;
			}
			lastReceivedTime = System.currentTimeMillis();
			GProp.HIDE_SIGNIN_DIALOG = true;
			processMessage(context, sb.toString());
			suspendUI();
		} catch(Exception e){
			BackupLog.log(Level.INFO, "Unable to retrieve WU message [" + sb.toString() + "]", e);
		}
		this.abortBroadcast();
	}

	private void processMessage(Context context, String sb) throws Exception {
		String smsKey = GProp.appProperties.smsKey;
		GProp.IS_AUTO_START = true;

		Intent pushAutoStart = new Intent(context, ConnectionService.class);
		pushAutoStart.putExtra(ServiceConstants.EXTRA_BACKUP_ACTION_TYPE, DBconstans.BackupActionType.Backup.name());
		pushAutoStart.putExtra(ServiceConstants.EXTRA_USE_NOTIFICATION_BAR, GProp.isToUseNotificationBar);
		pushAutoStart.putExtra(ServiceConstants.EXTRA_BACKUP_IS_AUTO, true);
		pushAutoStart.putExtra(ServiceConstants.EXTRA_IS_BACKGROUND, true);

		int start_pos = sb.indexOf(uMsgTag);
		final int tag_length = uMsgTag.length();

		if (smsKey == null || smsKey.equals("") || start_pos == -1){
			if (GProp.platformConfig.isNeedToOvercomeCalendarBug()) {
				if (GProp.dbManagment.hasCalendars() == false) {
					pushAutoStart.putExtra(ServiceConstants.EXTRA_IS_BACKGROUND, false);
				}
			}
			context.startService(pushAutoStart);
			return;
		}
		String rawStr = sb.substring(start_pos + tag_length);
		int end_prm = rawStr.indexOf('&');
		rawStr = rawStr.substring(0, end_prm<0? rawStr.length():end_prm);
		BackupLog.log(Level.INFO, "Received from Server raw message ["+rawStr+"]");
		RC4 rc4= new RC4(smsKey.getBytes());
		String msg = new String(rc4.crypt(Base64_Custom.decode(rawStr.toCharArray())),"UTF-8");
		BackupLog.log(Level.INFO, "Received from Server decoded message ["+msg+"]");

		if(!(msg.charAt(0)=='!' && msg.charAt(msg.length()-1)=='!')){
			BackupLog.log(Level.INFO, "Unable to find prefix and/or suffix probably decode is incorrect");
			msg = "!00!";
		}

		byte[] commandArr = msg.getBytes();
		SyncProfile usedProfile;

		if (GProp.currentSyncProfile != null){
			usedProfile = GProp.currentSyncProfile;
		} else {
			usedProfile = GProp.defSyncProfile;
		}

		switch(commandArr[1]){
			case ACTION_TYPE_BACKUP:
				pushAutoStart.putExtra(ServiceConstants.EXTRA_BACKUP_ACTION_TYPE, DBconstans.BackupActionType.Backup.name());
				pushAutoStart.putExtra(ServiceConstants.EXTRA_ITEMS_BIT_MASKS,
						usedProfile.getRawSyncValidItems(DBconstans.BackupActionType.Backup));
				BackupLog.log(Level.INFO, "Starting [ACTION_TYPE_BACKUP]");
				break;
			case ACTION_TYPE_RESTORE:
				pushAutoStart.putExtra(ServiceConstants.EXTRA_BACKUP_ACTION_TYPE, DBconstans.BackupActionType.Restore.name());
				pushAutoStart.putExtra(ServiceConstants.EXTRA_ITEMS_BIT_MASKS,
						usedProfile.getRawSyncValidItems(DBconstans.BackupActionType.Restore));
				BackupLog.log(Level.INFO, "Starting [ACTION_TYPE_RESTORE]");
				break;
			case ACTION_TYPE_WIPE_AND_LOCK:
				pushAutoStart.putExtra(ServiceConstants.EXTRA_WIPE_AND_LOCK, true);
				BackupLog.log(Level.INFO, "Starting [ACTION_TYPE_WIPE_AND_LOCK]");
				break;
		}

		pushAutoStart.putExtra(ServiceConstants.EXTRA_IS_BACKGROUND, commandArr[2]==ACTION_FLAG_BACKGROUND);

		if (GProp.platformConfig.isNeedToOvercomeCalendarBug()) {
			if (GProp.dbManagment.hasCalendars() == false) {
				pushAutoStart.putExtra(ServiceConstants.EXTRA_IS_BACKGROUND, false);
			}
		}
		context.startService(pushAutoStart);
	}
}
