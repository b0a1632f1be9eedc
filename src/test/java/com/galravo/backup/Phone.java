package com.galravo.backup;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.android.internal.telephony.GsmAlphabet;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import host.Host;

import java.io.ByteArrayOutputStream;

import org.robolectric.Robolectric;

/**
 * Test helper: what reaches the phone from outside, delivered as Android delivers it: an SMS as
 * the network sends it, a broadcast to the receivers the app's manifest declares, a push message
 * to the app's FCM service; and a contact put in the phone's contacts as another app would.
 */
public final class Phone {

    private Phone() {
    }

    /** A contact with a given and a family name, in the account given (none: nulls); its raw contact id. */
    public static long contact(Host host, String account, String accountType, String given, String family) {
        ContentValues contact = new ContentValues();
        contact.put(RawContacts.ACCOUNT_NAME, account);
        contact.put(RawContacts.ACCOUNT_TYPE, accountType);
        long raw = ContentUris.parseId(host.app.getContentResolver().insert(RawContacts.CONTENT_URI, contact));
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, raw);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        host.app.getContentResolver().insert(Data.CONTENT_URI, name);
        return raw;
    }

    /**
     * A text from that number as the network delivers it: a GSM SMS-DELIVER PDU (3GPP TS 23.040),
     * 7-bit; to an application port (a data SMS: port addressing in its user data header) when
     * port >= 0.
     */
    public static byte[] smsPdu(String from, String text, int port) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                   // no service centre address
        pdu.write(0x04 | (port >= 0 ? 0x40 : 0));          // SMS-DELIVER, no more messages, header present
        pdu.write(from.length());                          // originating address: digits, unknown type
        pdu.write(0x81);
        for (int i = 0; i < from.length(); i += 2) {
            int low = from.charAt(i) - '0', high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | low);
        }
        pdu.write(0x00);                                   // protocol identifier
        pdu.write(0x00);                                   // GSM 7-bit default alphabet
        pdu.write(new byte[]{0x52, 0x10, 0x51, 0x21, 0x43, 0x65, 0x00}); // time stamp 2025-01-15 12:34:56
        byte[] header = port < 0 ? null : new byte[]{0x05, 0x04, (byte) (port >> 8), (byte) port, 0, 0};
        pdu.write(GsmAlphabet.stringToGsm7BitPackedWithHeader(text, header));
        return pdu.toByteArray();
    }

    /**
     * The system's ordered broadcast to each receiver the manifest declares for the intent, matched
     * on its whole filter (action and data); Robolectric matches manifest receivers by action alone.
     */
    public static void broadcast(Host host, Intent intent, String permission) {
        for (ResolveInfo r : host.app.getPackageManager().queryBroadcastReceivers(intent, 0))
            host.app.sendOrderedBroadcast(new Intent(intent).setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name)),
                    permission);
    }

    /**
     * What FCM does with the backup server's data message: the service the manifest declares for
     * it gets it as a RemoteMessage; the commands go under "p1", the key the app reads.
     */
    public static void push(Host host, String commands) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(host.app.getPackageName());
        Class<?> type = Class.forName(host.app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        FirebaseMessagingService service = (FirebaseMessagingService) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
        Bundle message = new Bundle();
        message.putString("from", "backup-server");
        message.putString("google.message_id", "0:" + System.nanoTime());
        message.putString("p1", commands);
        service.onMessageReceived(new RemoteMessage(message));
    }
}
