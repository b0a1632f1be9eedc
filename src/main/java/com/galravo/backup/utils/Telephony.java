package com.galravo.backup.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsMessage;

/**
 * The SMS/MMS provider helpers the app uses. What android.provider.Telephony makes public is handed
 * on to it; the rest works on the ContentResolver with its column names.
 */
public final class Telephony {

    public static final class Sms {
        public static final Uri CONTENT_URI = android.provider.Telephony.Sms.CONTENT_URI;

        public static Cursor query(ContentResolver cr, String[] projection, String where, String orderBy) {
            return cr.query(CONTENT_URI, projection, where, null, orderBy);
        }

        public static Uri addMessageToUri(ContentResolver resolver, Uri uri, String address, String body,
                                          String subject, long date, boolean read, boolean deliveryReport) {
            return addMessageToUri(resolver, uri, address, body, subject, date, read, deliveryReport, -1L);
        }

        /**
         * Inserts the message into uri (a folder such as content://sms/inbox) and returns the new
         * row's uri. A threadId of -1 lets the provider pick the thread from the address.
         */
        public static Uri addMessageToUri(ContentResolver resolver, Uri uri, String address, String body,
                                          String subject, long date, boolean read, boolean deliveryReport, long threadId) {
            ContentValues values = new ContentValues(7);
            values.put(android.provider.Telephony.Sms.ADDRESS, address);
            values.put(android.provider.Telephony.Sms.DATE, date);
            values.put(android.provider.Telephony.Sms.READ, read ? 1 : 0);
            values.put(android.provider.Telephony.Sms.SUBJECT, subject);
            values.put(android.provider.Telephony.Sms.BODY, body);
            if (deliveryReport) {
                values.put(android.provider.Telephony.Sms.STATUS, android.provider.Telephony.Sms.STATUS_PENDING);
            }
            if (threadId != -1L) {
                values.put(android.provider.Telephony.Sms.THREAD_ID, threadId);
            }
            return resolver.insert(uri, values);
        }

        public static final class Intents {
            public static SmsMessage[] getMessagesFromIntent(Intent intent) {
                return android.provider.Telephony.Sms.Intents.getMessagesFromIntent(intent);
            }
        }
    }

    public static final class Mms {
        public static boolean isEmailAddress(String address) {
            return Utils.isValidEmail(address);
        }
    }
}
