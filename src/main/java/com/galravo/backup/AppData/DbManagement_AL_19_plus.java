/*
 * Applies one backed-up SMS to the platform SMS content provider according to its action. Delete
 * removes the existing message and returns, update removes it and writes it again, insert writes
 * it, and any other action returns true with no change. Writing builds provider column values from
 * the message body, inserts them, and stores the new row id back into the item, packed with the
 * thread id when the platform option is on. Any failure, including a null insert result, is logged
 * and reported as false.
 */
package com.galravo.backup.AppData;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.galravo.backup.AppData.Vitems.VItem;
import com.galravo.backup.AppData.Vitems.VItemException;
import com.galravo.backup.AppLogic.GProp;

import java.util.logging.Level;

public class DbManagement_AL_19_plus extends DbManagment_AL_14_19 {

	@Override
	protected boolean processVItem_SMS(ContentResolver cr, VItem vitem) throws VItemException {
		VItem.SMS body = (VItem.SMS)vitem.getBodyToken();
		long threadID = body.getThreadID();

		// When enabled, the local ID holds the thread ID in its upper 32 bits
		// and the SMS ID in its lower 32 bits.
		body.getMessageFlags();
		long localID = (GProp.platformConfig.isToUseThreadIDWithSMSID()) ? (vitem.getLocalID() & 0xFFFFFFFFL) :
																			 vitem.getLocalID();
		try {
			switch (vitem.getActionType()) {

			case Insert:
				break;
			case Delete:
				deleteSMS(cr, 
						  localID, 
						  (GProp.platformConfig.isToUseThreadIDWithSMSID()) ? (((vitem.getLocalID()) & 0xFFFFFFFF00000000l) >>> 32) 
								   																: threadID, 
						  body.getConFolder().uri);
				return true;
			case Update:
				deleteSMS(cr, 
						  localID, 
						  (GProp.platformConfig.isToUseThreadIDWithSMSID()) ? ((vitem.getLocalID() & 0xFFFFFFFF00000000l) >>> 32) 
								   																: threadID, 
						  body.getConFolder().uri);
				break;
			default:
				return true;

			}
			
			ContentValues values = new ContentValues();
			values.put(Telephony.Sms.ADDRESS, body.getAddress());
			values.put(Telephony.Sms.DATE, 
						((body.getDate() < 0) ? System.currentTimeMillis() : body.getDate()) );
			int read_status = (body.getMessageFlags() & VItem.MessageFlag.Read.bitWise ) == VItem.MessageFlag.Read.bitWise ? 1 : 0;
			values.put(Telephony.Sms.READ, read_status);
			values.put(Telephony.Sms.SUBJECT, body.getSubtitle());
			values.put(Telephony.Sms.BODY, body.getBodyText());

			// Two flag bits are masked: exactly one of them set (2 or 4) marks the message
			// pending, while neither or both (0 or 6) marks it complete.
			int msg_sent_state = body.getMessageFlags() & 6;
			if(msg_sent_state == 2 ||
					msg_sent_state == 4) {
				values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_PENDING);
			}else{
				values.put(Telephony.Sms.STATUS, Telephony.Sms.STATUS_COMPLETE);
			}
			// These are the provider's message type codes: 1 inbox, 2 sent, 3 draft, 4 outbox, 5
			// failed, and 0 for all.
			switch (body.getConFolder()) {
			case Inbox:
				values.put(Telephony.Sms.TYPE, 1);
				break;
			case SentItems:
				values.put(Telephony.Sms.TYPE, 2);
				break;
			case Outbox:
				values.put(Telephony.Sms.TYPE, 4);
				break;
			case Drafts:
				values.put(Telephony.Sms.TYPE, 3);
				break;
			case Failed:
				values.put(Telephony.Sms.TYPE, 5);
				break;
			default:
				values.put(Telephony.Sms.TYPE, 0);
				break;
			}
			
			if (body.getThreadID() > -1) {
				values.put(Telephony.Sms.THREAD_ID, body.getThreadID());
			}
			
			values.put(Telephony.Sms.SEEN, 0);
			
			Uri uri = cr.insert(Telephony.Sms.CONTENT_URI, values);
			if (uri == null) {
				// This exception is caught by the outer handler, which logs it and returns false.
				throw new VItemException("Unable to insert new sms item " + body);
			}
			long newLocalID = Long.parseLong(uri.getLastPathSegment());
			if (GProp.platformConfig.isToUseThreadIDWithSMSID()) {
				Cursor c = null;
				
				// The thread id is read back from the new row so that the packed id matches the
				// thread the provider actually stored.
				try {
					c = com.galravo.backup.utils.Telephony.Sms.query(cr, new String[] { Telephony.Sms.THREAD_ID },
							Telephony.Sms._ID + " = '" + newLocalID + "'", Telephony.Sms._ID);
					if (c != null 
							&& c.moveToFirst()) {
						threadID = c.getLong(0);
					}
				}catch(Exception e){
					// keep the known thread ID if the lookup fails
				}finally {
					if (c != null) c.close();
				}
				// Thread 7 and new row id 21 pack to 0x0000000700000015.
				newLocalID = ((threadID << 32)| newLocalID);
			}
			vitem.setLocalID(newLocalID); 
		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, DbManagment.class, "processVItem_SMS", "Unable to inject SMS into DB (line:0)\n" + e, e);
			return false;
		} 
		return true;
	}
	
}
