/*
 * Stores each incoming SMS in the system inbox when the device delivers it to this receiver. For
 * an SMS_DELIVER intent it first calls PrepareSmsActivity.processNotificationRemoveFromDefaults,
 * then turns every SmsMessage part into one inbox row and inserts them all in one bulk call.
 * abortBroadcast runs for every intent, whatever its action.
 */
package com.galravo.backup.KitKatSMSRecieverStub;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) {
            PrepareSmsActivity.processNotificationRemoveFromDefaults(context);

            SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            // One ContentValues per SmsMessage, so a message that arrives in several parts is
            // stored as that many separate rows.
            ContentValues[] valArray = new ContentValues[msgs.length];
            for (int i = 0; i < msgs.length; i++) {
                valArray[i] = new ContentValues();

                valArray[i].put(Telephony.Sms.ADDRESS, msgs[i].getOriginatingAddress());
                // DATE is the local time of receipt, while DATE_SENT takes the timestamp carried
                // in the message itself.
                valArray[i].put(Telephony.Sms.DATE, System.currentTimeMillis());
                valArray[i].put(Telephony.Sms.DATE_SENT, msgs[i].getTimestampMillis());
                valArray[i].put(Telephony.Sms.REPLY_PATH_PRESENT, msgs[i].isReplyPathPresent());
                valArray[i].put(Telephony.Sms.SERVICE_CENTER, msgs[i].getServiceCenterAddress());
                valArray[i].put(Telephony.Sms.STATUS, msgs[i].getStatus());
                valArray[i].put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
                valArray[i].put(Telephony.Sms.SUBJECT, msgs[i].getPseudoSubject());
                valArray[i].put(Telephony.Sms.BODY, msgs[i].getMessageBody());
            }

            context.getContentResolver().bulkInsert(Telephony.Sms.Inbox.CONTENT_URI, valArray);
            // The result code is set only on the SMS_DELIVER path.
            this.setResultCode(1);
        }
        abortBroadcast();
    }
}
