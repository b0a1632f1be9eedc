/*
 * Converts contacts in both directions between the Android Contacts provider
 * (android.provider.Contacts: people, phones, organizations and contact methods, plus an extra
 * per-person PTT table) and the protocol's VItem records. Reading starts with getContactCursors or
 * getContactCursor, which open four or five cursors. fillVItemContactBody then consumes one
 * person's rows from each cursor, using the static tfMapping and afMapping tables to turn local
 * column names, kinds and types into protocol field and attribute codes. Writing goes through
 * processContactVItem, which turns those codes back into ContentValues, hands them to
 * InsertContact or UpdateContact, and then stores any photo. The inherited isIden flag decides
 * whether the fifth cursor and its records are used at all.
 */
package com.galravo.backup.AppData;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts;

import com.galravo.backup.AppData.Vitems.BaseValue;
import com.galravo.backup.AppData.Vitems.VItem;
import com.galravo.backup.AppData.Vitems.VItemException;
import com.galravo.backup.AppData.Vitems.VRecord;
import com.galravo.backup.utils.Base64_Custom;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

@SuppressWarnings({
        "unused"
})
public class DbManagement_AL_3_4 extends DbManagment {

	// Columns are looked up by name with getColumnIndex, so their order here is free. Every column
	// that is read from the people cursor must be listed, or the lookup returns -1 and the read
	// throws.
	public static String[] peopleProjection = {
		Contacts.People._ID,
		Contacts.People.NAME,
		Contacts.People.NOTES,
		Contacts.People.CUSTOM_RINGTONE
	};
	
	public static String[] phonesProjection = {
		Contacts.Phones.PERSON_ID,
		Contacts.Phones.NUMBER,
		Contacts.Phones.ISPRIMARY,
		Contacts.Phones.TYPE
	};
	
	public static String[] orgProjection = {
		Contacts.Organizations.PERSON_ID,
		Contacts.Organizations.COMPANY,
		Contacts.Organizations.ISPRIMARY,
		Contacts.Organizations.TYPE
	};	
	
	public static String[] conProjection = {
		Contacts.ContactMethods.PERSON_ID,
		Contacts.ContactMethods.KIND,
		Contacts.ContactMethods.DATA,
		Contacts.ContactMethods.AUX_DATA,
		Contacts.ContactMethods.ISPRIMARY,
		Contacts.ContactMethods.TYPE,
	};

    public static final String[] idenDispatcherProjection = new String[]{
            Iden._ID,
            Iden.PERSON_ID,
            Iden.TYPE,
            Iden.NUMBER,
            Iden.NUMBER_KEY,
            Iden.LABEL,
            Iden.IS_PRIMARY
    };

	/**
	 * Maps local format to protocol
	 */
	static {
		// tfMapping turns a local column name, contact-method kind or IM AUX_DATA tag into a
		// protocol field code. afMapping turns a local type value into protocol attribute bits.
		// Both are read in fillVItemContactBody, and the switch in processContactVItem reverses
		// the field codes: a phone number goes to 1 and back, and "pre:5" goes to 19 and back.
		tfMapping = new HashMap<Object, Integer>();
		afMapping = new HashMap<Object, Integer>();
		tfMapping.put(Contacts.People.NAME,30);
		tfMapping.put(Contacts.People.CUSTOM_RINGTONE,100);
		tfMapping.put(Contacts.People.NOTES, 4);
		tfMapping.put(Contacts.Phones.NUMBER, 1);
		tfMapping.put(Contacts.Phones.ISPRIMARY, 1);
		tfMapping.put(Contacts.Phones.TYPE, 1);
		tfMapping.put(Contacts.Organizations.COMPANY, 50);
		tfMapping.put(Contacts.Organizations.TYPE, 50);
		tfMapping.put(Contacts.KIND_EMAIL, 6);
		tfMapping.put(Contacts.KIND_POSTAL, 20);
		tfMapping.put("vnd.android.cursor.item/email", 6);
		tfMapping.put("vnd.android.cursor.item/postal-address", 20);
		tfMapping.put("pre:0", 14);
		tfMapping.put("pre:5", 19);
		tfMapping.put("pre:6", 10);
		tfMapping.put("pre:7", 12);
		tfMapping.put("pre:1", 13);
		tfMapping.put("pre:4", 17);
		tfMapping.put("pre:3", 18);
		tfMapping.put("pre:2", 11);
		// Phone types map to bit values that processContactVItem tests one by one. Mobile gives
		// 32, home fax gives 65 (64 plus the home bit 1), and work fax gives 66 (64 plus the work
		// bit 2).
		afMapping.put(Contacts.Phones.TYPE_CUSTOM, 0);
		afMapping.put(Contacts.Phones.TYPE_HOME, 1);
		afMapping.put(Contacts.Phones.TYPE_OTHER, 8);
		afMapping.put(Contacts.Phones.TYPE_WORK, 2);
		afMapping.put(Contacts.Phones.TYPE_MOBILE, 32);
		afMapping.put(Contacts.Phones.TYPE_PAGER, 128);
		afMapping.put(Contacts.Phones.TYPE_FAX_HOME, 65);
		afMapping.put(Contacts.Phones.TYPE_FAX_WORK, 66);
		afMapping.put(Contacts.Phones.ISPRIMARY, 16);
		
		// Organization, contact-method and PTT type codes are small integers that overlap the
		// phone types in the one afMapping key space. Each group is therefore shifted by 100, 200
		// or 300, and every lookup must add the same offset. For example, an organization
		// TYPE_WORK is found under TYPE_WORK + 100 and yields 2.
		afMapping.put(Contacts.Organizations.TYPE_WORK + 100,2);
		afMapping.put(Contacts.Organizations.TYPE_OTHER + 100,8);
		afMapping.put(Contacts.Organizations.TYPE_CUSTOM + 100,8);
		afMapping.put(Contacts.ContactMethods.TYPE_HOME + 200,1);
		afMapping.put(Contacts.ContactMethods.TYPE_WORK + 200,2);
		afMapping.put(Contacts.ContactMethods.TYPE_OTHER + 200,8);
		afMapping.put(Contacts.ContactMethods.TYPE_CUSTOM + 200,8);

        // PTT numbers become field 7. PTT1 gives attribute 0 and PTT2 gives 8, which matches the
        // check in processContactVItem that treats only attribute 8 as TYPE_PTT2.
        tfMapping.put(Iden.NUMBER, 7);
        afMapping.put(Iden.TYPE_PTT1 + 300, 0);
        afMapping.put(Iden.TYPE_PTT2 + 300, 8);
	}
	
	// Builds one contact from the current row of cursor[0] and the matching rows of cursors 1 to
	// 4, which must be sorted by person id as getContactCursors does. Each sub-cursor is read from
	// its current row without moving first. Rows are consumed while their person id equals this
	// person's id, so repeated calls walk all people in one pass. Returns Monitor.damagedVItem
	// when the people row can't be read or the finished contact fails isValid.
	@Override
	public VItem fillVItemContactBody(Cursor[] cursor, boolean emptyImages) throws CursorIndexOutOfBoundsException {
		long localID;
		VItem.Contact contact;
		
		// Any failure while reading the people row, including a missing column, skips the whole
		// contact. The later sections only log and drop the rows they can't convert.
		try {
			contact =
				new VItem.Contact(
						localID = cursor[0].getInt(cursor[0].getColumnIndex(Contacts.People._ID)),
						Field_3.class,Attribute_3.class,BaseValue.class);

			String name = cursor[0].getString(cursor[0].getColumnIndex(Contacts.People.NAME));
			if(name != null && !name.equals("")) {
				// The stored name is split at its first space. "a b c" gives field 32 = "a" and
				// field 31 = "b c", and a name with no space gives only field 32.
				// processContactVItem joins the two parts back in that order.
				String[] nameValue = fromDisplayName(name);
				if (nameValue[0] != null)
					contact.add(
							new VRecord(
								new Field_3(32),
								new Attribute_3(0),
								new BaseValue(nameValue[0])
							)
					);
				if (nameValue[1] != null)
					contact.add(
							new VRecord(
								new Field_3(31),
								new Attribute_3(0),
								new BaseValue(nameValue[1])
							));
			}
			// extractPhoto is called only when emptyImages is false. A null result, meaning no
			// photo or a failed decode, adds nothing.
			if(!emptyImages) {
                String photo = extractPhoto(localID);
				if(photo != null)
					contact.add(
							new VRecord(
									new Field_3(99),
									new Attribute_3(0),
									new BaseValue(photo)
							));
			}
		
			String notes = cursor[0].getString(cursor[0].getColumnIndex(Contacts.People.NOTES));
			if(notes != null)
			{
				contact.add(
						validateVRecord(
								new VRecord(
										new Field_3(tfMapping.get(Contacts.People.NOTES)),
										new Attribute_3(0),
										new BaseValue(notes)),true));				
			}
		}
		catch(Exception e) {
			BackupLog.log(Level.SEVERE,DbManagment.class,"fillVItemContactBody","Unable to retrieve any data",e);
			return Monitor.damagedVItem;
		}
			
		//gather all numbers
		try {

            // Merge step: the loop runs while the phone cursor still exists and its current row
            // belongs to localID. Rows for later people are left for the next call.
            while (cursor[1] != null && localID == cursor[1].getInt(cursor[1].getColumnIndex(Contacts.Phones.PERSON_ID))) {
                try {
                    Field_3 phoneField = new Field_3(tfMapping.get(Contacts.Phones.NUMBER));
                    // The attribute is the afMapping value for the phone TYPE. For example,
                    // TYPE_MOBILE gives 32 and TYPE_FAX_WORK gives 66.
                    Attribute_3 phoneAttribute = new Attribute_3(afMapping.get(cursor[1].getInt(cursor[1].getColumnIndex(Contacts.Phones.TYPE))));
                    BaseValue phoneValue = new BaseValue(cursor[1].getString(cursor[1].getColumnIndex(Contacts.Phones.NUMBER)));
                    VRecord phoneRecord = new VRecord(phoneField, phoneAttribute, phoneValue);

                    contact.add(validateVRecord(phoneRecord, true));
                } catch (Exception e) {
                    BackupLog.log(
                            Level.WARNING,
                            DbManagment.class,
                            "fillVItemContactBody",
                            0 + " phone info of person_ID " + localID + " could not be retrieved",
                            e);
                } finally {
                    // Runs for successful and failed rows alike, so one bad row can't stall the
                    // loop. When the cursor is exhausted it is closed and its slot set to null,
                    // which ends this loop on every later call.
                    if (!cursor[1].moveToNext()) {
                        cursor[1].close();
                        cursor[1] = null;
                    }
                }
            }
        }
		catch(Exception e) {
			BackupLog.log(
					Level.WARNING,
					DbManagment.class,
					"fillVItemContactBody",
					" None of phone info of person_ID " + localID + " could not be retrieved", e);
		}

        // processing PTT
        try {
            // The PTT cursor is read only when isIden is set. If its query failed, cursor[4] is
            // null and the loop is skipped.
            while (isIden && cursor[4] != null && localID == cursor[4].getInt(cursor[4].getColumnIndex(Iden.PERSON_ID))) {
                try {
                    Field_3 phoneField = new Field_3(tfMapping.get(Iden.NUMBER));
                    // PTT types are looked up with the +300 offset. For example, TYPE_PTT2 (2)
                    // becomes key 302, which gives attribute 8.
                    Attribute_3 phoneAttribute = new Attribute_3(afMapping.get(cursor[4].getInt(cursor[4].getColumnIndex(Iden.TYPE)) + 300));
                    BaseValue phoneValue = new BaseValue(cursor[4].getString(cursor[4].getColumnIndex(Iden.NUMBER)));
                    VRecord phoneRecord = new VRecord(phoneField, phoneAttribute, phoneValue);

                    contact.add(validateVRecord(phoneRecord, true));
                } catch (Exception e) {
                    BackupLog.log(
                            Level.WARNING,
                            DbManagment.class,
                            "fillVItemContactBody",
                            0 + " PTT info of person_ID " + localID + " could not be retrieved",
                            e);
                } finally {
                    if (!cursor[4].moveToNext()) {
                        cursor[4].close();
                        cursor[4] = null;
                    }
                }
            }
        }
        catch(Exception e) {
            BackupLog.log(
                    Level.WARNING,
                    DbManagment.class,
                    "fillVItemContactBody",
                    " None of iden PTT info of person_ID " + localID + " could not be retrieved", e);
        }

        //Collecting organization info
		try {
			while(cursor[2] != null && localID == cursor[2].getInt(cursor[2].getColumnIndex(Contacts.Phones.PERSON_ID )))
			{
				try {
					Field_3 organizationField = new Field_3(tfMapping.get(Contacts.Organizations.COMPANY));				
					// Organization types use the +100 offset. TYPE_OTHER and TYPE_CUSTOM both give
					// 8, so the two can't be told apart on the way back.
					Attribute_3 organizationAttribute = new Attribute_3(afMapping.get(cursor[2].getInt(cursor[2].getColumnIndex(Contacts.Organizations.TYPE)) + 100));
					BaseValue organizationValue = new BaseValue(cursor[2].getString(cursor[2].getColumnIndex(Contacts.Organizations.COMPANY)));
					VRecord organizationRecord = new VRecord(organizationField, organizationAttribute, organizationValue);
					
					contact.add(validateVRecord(organizationRecord, true)) ;
				}
				catch(Exception e) {
					BackupLog.log(
							Level.WARNING, 
							DbManagment.class, 
							"fillVItemContactBody", 
							0 + " organization info of person_ID " + localID + " could not be retrieved",
							e);
				} finally {
					if (!cursor[2].moveToNext()){
						cursor[2].close();
						cursor[2] = null;
					}
				}
			}
		}		
		catch(Exception e) {
			BackupLog.log(
					Level.WARNING, 
					DbManagment.class, 
					"fillVItemContactBody", 
					" None of organization info of person_ID " + localID + " could not be retrieved", 
					e);
		}
			
		//Collecting Emails and  addresses info
		try {
			while(cursor[3] != null && localID == cursor[3].getInt(cursor[3].getColumnIndex(Contacts.ContactMethods.PERSON_ID)))
			{
				try {
					// Postal rows are split into several records by parseAddressString, using the
					// row's type with the +200 offset. The continue still runs the finally block
					// below, so the cursor advances.
					if(cursor[3].getInt(cursor[3].getColumnIndex(Contacts.ContactMethods.KIND)) == Contacts.KIND_POSTAL) {
						contact.addAll(parseAddressString(
											afMapping.get(cursor[3].getInt(
											cursor[3].getColumnIndex(Contacts.ContactMethods.TYPE)) + 200),
											cursor[3].getString(cursor[3].getColumnIndex(Contacts.ContactMethods.DATA))
											)
										);
						continue;
					}

					// For IM rows the field code comes from the AUX_DATA tag, so "pre:3" gives 18.
					// Email rows give 6.
					Field_3 contactMethodField = new Field_3(tfMapping.get(
	                        cursor[3].getInt(cursor[3].getColumnIndex(Contacts.ContactMethods.KIND)) == Contacts.KIND_IM ?
	                                cursor[3].getString(cursor[3].getColumnIndex(Contacts.ContactMethods.AUX_DATA))
	                                : cursor[3].getInt(cursor[3].getColumnIndex(Contacts.ContactMethods.KIND)) == Contacts.KIND_POSTAL
	                                ?
	                                Contacts.KIND_POSTAL
	                                : cursor[3].getInt(cursor[3].getColumnIndex(Contacts.ContactMethods.KIND)) == Contacts.KIND_EMAIL
	                                ?
	                                Contacts.KIND_EMAIL
	                                :
	                                null));

	                // IM rows get attribute 0. Email rows take their type through the +200 offset,
	                // so ContactMethods TYPE_WORK gives 2 and TYPE_HOME gives 1.
	                Attribute_3 contactMethodAttribute = cursor[3].getInt(cursor[3].getColumnIndex(Contacts.ContactMethods.KIND)) == Contacts.KIND_IM ?
	                        new Attribute_3(0) : cursor[3].getInt(cursor[3].getColumnIndex(Contacts.ContactMethods.KIND)) == Contacts.KIND_POSTAL ?
	                        new Attribute_3(0x20000 | afMapping.get(cursor[3].getInt(cursor[3].getColumnIndex(Contacts.ContactMethods.TYPE)) + 200)):

	                        new Attribute_3(afMapping.get(cursor[3].getInt(cursor[3].getColumnIndex(Contacts.ContactMethods.TYPE)) + 200));
					
					BaseValue contactMethodValue = new BaseValue(cursor[3].getString(cursor[3].getColumnIndex(Contacts.ContactMethods.DATA)));
					VRecord phoneRecord = new VRecord(contactMethodField, contactMethodAttribute, contactMethodValue);

					contact.add(validateVRecord(phoneRecord, true));
				}
				catch(Exception e) {
					BackupLog.log(
							Level.WARNING, 
							DbManagment.class, 
							"fillVItemContactBody", 
							0 + " contact methods info of person_ID " + localID + " could not be retrieved",
							e);
				} finally {
					if (!cursor[3].moveToNext()) {
						cursor[3].close();
						cursor[3] = null;
					}
				}
			}
		}
		catch(Exception e) {
			BackupLog.log(
					Level.WARNING, 
					DbManagment.class, 
					"fillVItemContactBody", 
					" None of  contact methods info of person_ID " + localID + " could not be retrieved", 
					e);
		}
		
		// The finished contact must pass isValid, otherwise the damaged marker is returned. The
		// new VItem carries localID as its local id.
		try {
			if(contact.isValid())
				return new VItem(contact, localID);
			else
				return Monitor.damagedVItem;		
		}
		catch (Exception e)
		{
			BackupLog.log(
					Level.SEVERE, 
					DbManagment.class, 
					"fillVItemContactBody", 
					"Unable to retrieve any data", 
					e);
			return Monitor.damagedVItem;
		}
	}

	// Recomputes the thumbnail hash from the current photo. With no photo, extractPhoto returns
	// null and calling hashCode on it throws. The item is then returned with its old hash after a
	// warning.
	@Override
    public VItem updateVItemContactThumbHash(VItem vItemContact) {
        try {
            VItem.Contact contact = (VItem.Contact)vItemContact.getBodyToken();
            contact.setThumbnailHash(extractPhoto(vItemContact.getLocalID()).hashCode());
        }
		catch (Exception e) {
            BackupLog.log(Level.WARNING, "Unable to update thumbnail hash");
        }
        return vItemContact;
    }

	// Loads the person's stored photo, shrinks it to fit inside 300 by 300 pixels, compresses it
	// to JPEG and returns it Base64-encoded with Base64_Custom. Returns null when there is no
	// photo or anything fails; failures are logged.
	private String extractPhoto(long localID) {
		InputStream input = null;
		try {
			input = Contacts.People.openContactPhotoInputStream(context.getContentResolver(), 
					Uri.withAppendedPath(
							Contacts.People.CONTENT_URI,
							Long.toString(localID)));
			
			if (input == null) 
				return null;
			
			Bitmap origBitmap = BitmapFactory.decodeStream(input);
			// Each factor is the box size divided by one side's length, and taking the smaller
			// keeps both sides inside the box. A 600 by 400 image gives 0.75 and 0.5, so 0.5 is
			// used and the result is 300 by 200.
			float scaleFactor = (float) 300 / (float) origBitmap.getHeight();
			// scale factor for the width
			float wf = (float) 300 / (float) origBitmap.getWidth();

			// choose the smallest scale, since we want it to fit the entire
			// image within the specified box
			scaleFactor = (scaleFactor < wf) ? scaleFactor : wf;
			// Only shrinks. An image already inside the box has a factor of 1 or more and keeps
			// its size.
			if (scaleFactor < 1.0f) {
				origBitmap = Bitmap.createScaledBitmap(origBitmap,
						(int) (origBitmap.getWidth() * scaleFactor),
						(int) (origBitmap.getHeight() * scaleFactor), true);
			}

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			if (!origBitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteStream)) {
				throw new Exception("Unable to compress contact thumbnail");
			}
			
			// The initial capacity is size + size/4 + size/8, or 1.375 times the JPEG size: 800
			// bytes gives 1100, close to Base64's four-to-three growth. The stream still grows if
			// the output is larger.
			ByteArrayOutputStream out = new ByteArrayOutputStream(
					(byteStream.size()) + (byteStream.size() >>> 2)
							+ (byteStream.size() >>> 3));

			Base64_Custom.encode(byteStream.toByteArray(), out);
			return out.toString();
		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, "Unable to extract photo", e);
			return null;
		} finally {
			// Once the provider stream has been opened, it is closed on every path, including
			// failures.
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Opens one cursor per table covering every person, each sorted by person id ascending. The
	// array has a fifth slot only when isIden is set.
	@Override
	public Cursor[] getContactCursors(ContentResolver cr) {
		Cursor[] cursors; 
		if(isIden)
            cursors = new Cursor[5];
        else
            cursors = new Cursor[4];
		
		// This sort order is what lets fillVItemContactBody advance cursor[0] and consume the
		// matching rows from the other cursors in step.
		cursors[0] = cr.query(Contacts.People.CONTENT_URI, peopleProjection, null, null, Contacts.People._ID + " ASC");
		cursors[1] = cr.query(Contacts.Phones.CONTENT_URI, phonesProjection, null, null, Contacts.Phones.PERSON_ID + " ASC");
		cursors[2] = cr.query(Contacts.Organizations.CONTENT_URI, orgProjection, null, null, Contacts.Organizations.PERSON_ID + " ASC");
		cursors[3] = cr.query(Contacts.ContactMethods.CONTENT_URI, conProjection, null, null, Contacts.ContactMethods.PERSON_ID + " ASC");

        if(isIden)
            try {
                // A failing PTT query is logged and leaves cursor[4] null, which
                // fillVItemContactBody treats as having no PTT rows.
                cursors[4] = cr.query(Iden.CONTENT_URI, idenDispatcherProjection, null, null, Iden.PERSON_ID + " ASC");
            } catch (Exception e) {
                BackupLog.log(Level.SEVERE, "Unable to query PTT's", e);
            }

		return cursors;
	}

	// Same layout as getContactCursors, but every query is restricted to one person id, so no
	// ordering is needed. The id is a long concatenated into the selection string.
	@Override
	public Cursor[] getContactCursor(ContentResolver cr, long personID) {
		Cursor[] cursors;

        if(isIden)
            cursors = new Cursor[5];
        else
            cursors = new Cursor[4];

        cursors[0] = cr.query(Contacts.People.CONTENT_URI, peopleProjection, Contacts.People._ID + " = " + personID, null, null);
		cursors[1] = cr.query(Contacts.Phones.CONTENT_URI, phonesProjection, Contacts.Phones.PERSON_ID + " = " + personID, null, null);
		cursors[2] = cr.query(Contacts.Organizations.CONTENT_URI, orgProjection, Contacts.Organizations.PERSON_ID + " = " + personID, null, null);
		cursors[3] = cr.query(Contacts.ContactMethods.CONTENT_URI, conProjection, Contacts.ContactMethods.PERSON_ID + " = " + personID, null, null);

        if(isIden)
            try {
                cursors[4] = cr.query(Iden.CONTENT_URI, idenDispatcherProjection, Iden.PERSON_ID + " = " + personID, null, null);
            } catch (Exception e) {
                BackupLog.log(Level.SEVERE, "Unable to query PTT's", e);
            }

		return cursors;
	}

	
	// Applies one contact VItem to the provider. Returns false for other content types, and a
	// Delete removes the person and returns true. Otherwise every record is decoded first, then
	// the person is inserted or updated, then the photo is written. Insert stores the new id into
	// the item and returns true. Update returns UpdateContact's result. Any other action type
	// writes no person rows but may still set the photo, and returns false.
	@SuppressWarnings("deprecation")
    @Override
	protected boolean processContactVItem(ContentResolver cr, VItem item) throws VItemException
	{
		if(item.getContentType() != DBconstans.ContentType.Contact) return false;

        if(item.getActionType() == DBconstans.ActionType.Delete)
        	cr.delete(Uri.withAppendedPath(Contacts.People.CONTENT_URI, Long.toString(item.getLocalID())), null, null);
        else {
			ContentValues person = new ContentValues();
			Vector<ContentValues> phoneNumbers = new Vector<ContentValues>();
			Vector<ContentValues> organizations = new Vector<ContentValues>();
			Vector<ContentValues> contactMethods = new Vector<ContentValues>();
            Vector<ContentValues> idens = new Vector<ContentValues>();
			String photo = null;                                                     

			// Both name parts start empty, so a contact with only one part joins to just that part
			// after trimming.
			String[] nameValue = {"", ""};
			for (VRecord baseRecord : ((VItem.Contact)item.getBodyToken())) {
				try {
					// A ClassCastException or InvalidPropertiesFormatException from any record is
					// rethrown as VItemException. Because nothing is written until the loop ends,
					// such a record stops the item before the provider is touched.
					baseRecord = validateVRecord(baseRecord, false);
					Field_3 field = (Field_3) baseRecord.getField();
					Attribute_3 attribute = (Attribute_3) baseRecord.getAttribute();
					BaseValue value = (BaseValue) baseRecord.getValue();

					switch (field.getField()) {
						case 1: {
							ContentValues phoneNumber = new ContentValues();
							phoneNumber.put(Contacts.Phones.NUMBER, value.getToken());

							// The fax checks come first because a fax attribute also carries the
							// home or work bit. So 65 becomes TYPE_FAX_HOME and 66 becomes
							// TYPE_FAX_WORK, while 1 alone means home. Attribute 48 (32 plus 16)
							// becomes mobile and primary. If no known bit is set, type -1 is
							// stored.
							if((attribute.getAttribute() & 64) == 64 && (attribute.getAttribute() & 1) == 1)
								phoneNumber.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_FAX_HOME);
							else if((attribute.getAttribute() & 64) == 64 && (attribute.getAttribute() & 2) == 2)
								phoneNumber.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_FAX_WORK);
							else if((attribute.getAttribute() & 1) == 1)
								phoneNumber.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_HOME);
							else if((attribute.getAttribute() & 32) == 32)
								phoneNumber.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_MOBILE);
							else if((attribute.getAttribute() & 2) == 2)
								phoneNumber.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_WORK);
							else if((attribute.getAttribute() & 8) == 8)
								phoneNumber.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_OTHER);
							else if((attribute.getAttribute() & 0x80) == 0x80)
								phoneNumber.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_PAGER);
							else
								phoneNumber.put(Contacts.Phones.TYPE, -1);
		
							// Bit 16 is the primary flag for phones, organizations and contact
							// methods alike, matching afMapping's entry for Phones.ISPRIMARY.
							phoneNumber.put(Contacts.Phones.ISPRIMARY, ((attribute.getAttribute() & 16) == 16) ? 1 : 0); // preferred
							phoneNumbers.add(phoneNumber);
							break;
						}
						case 4: {
							person.put(Contacts.People.NOTES, value.getToken());
							break;
						}
						case 200: {
							// Integer.parseInt throws NumberFormatException on a non-numeric
							// token. It is not caught here, so it leaves the method.
							person.put(Contacts.People.SEND_TO_VOICEMAIL, Integer.parseInt(value.getToken()));
							break;
						}
						case 32: {
							nameValue[0] = value.getToken();
							break;
						}
						case 31: {
							nameValue[1] = value.getToken();
							break;
						}
						case 50: {
							ContentValues organization = new ContentValues();
							organization.put(Contacts.Organizations.COMPANY, value.getToken());

							// Organization bit 2 gives TYPE_WORK and bit 8 gives TYPE_OTHER. With
							// neither bit set, -1 is stored.
							int type = -1;
							if((attribute.getAttribute() & 2) == 2) //business
								type = Contacts.Organizations.TYPE_WORK;
							else if((attribute.getAttribute() & 8) == 8) //employee
								type = Contacts.Organizations.TYPE_OTHER;
							organization.put(Contacts.Organizations.TYPE, type);
							
							organization.put(Contacts.Organizations.ISPRIMARY, ((attribute.getAttribute() & 16) == 16) ? 1 : 0); // preferred
							organizations.add(organization);
							break;
						}
						case 14: {
							// Each IM field code is written back with the AUX_DATA tag that
							// produced it in fillVItemContactBody, so field 14 gets "pre:0". The
							// type and primary flag come from setPropForConMethods.
							ContentValues contactMethod = setPropForConMethods( value,  attribute,  Contacts.KIND_IM);
							contactMethod.put(Contacts.ContactMethods.AUX_DATA, "pre:0");
							contactMethods.add(contactMethod);
							break;
						}
						case 19: {
							ContentValues contactMethod = setPropForConMethods(value, attribute, Contacts.KIND_IM);
							contactMethod.put(Contacts.ContactMethods.AUX_DATA, "pre:5");
							contactMethods.add(contactMethod);
							break;
						}
						case 10: {
							ContentValues contactMethod = setPropForConMethods(value, attribute, Contacts.KIND_IM);
							contactMethod.put(Contacts.ContactMethods.AUX_DATA, "pre:6");
							contactMethods.add(contactMethod);
							break;
						}
						case 12: {
							ContentValues contactMethod = setPropForConMethods(value, attribute, Contacts.KIND_IM);
							contactMethod.put(Contacts.ContactMethods.AUX_DATA, "pre:7");
							contactMethods.add(contactMethod);
							break;
						}
						case 13: {
							ContentValues contactMethod = setPropForConMethods(value, attribute, Contacts.KIND_IM);
							contactMethod.put(Contacts.ContactMethods.AUX_DATA, "pre:1");
							contactMethods.add(contactMethod);
							break;
						}
						case 17: {
							ContentValues contactMethod = setPropForConMethods(value, attribute, Contacts.KIND_IM);
							contactMethod.put(Contacts.ContactMethods.AUX_DATA, "pre:4");
							contactMethods.add(contactMethod);
							break;
						}
						case 18: {
							ContentValues contactMethod = setPropForConMethods(value, attribute, Contacts.KIND_IM);
							contactMethod.put(Contacts.ContactMethods.AUX_DATA, "pre:3");
							contactMethods.add(contactMethod);
							break;
						}
						case 11: {
							ContentValues contactMethod = setPropForConMethods(value, attribute, Contacts.KIND_IM);
							contactMethod.put(Contacts.ContactMethods.AUX_DATA, "pre:2");
							contactMethods.add(contactMethod);
							break;
						}
						case 6: {
							ContentValues contactMethod = setPropForConMethods(value, attribute, Contacts.KIND_EMAIL);
							contactMethods.add(contactMethod);
							break;
						}
						case 100: {
							person.put(Contacts.People.CUSTOM_RINGTONE, value.getToken());
							break;
						}
						// The photo is kept as Base64 text and decoded only after the person row
						// exists, because the write needs the person's id.
						case 99:
							photo = value.getToken();
							break;
						// Field 7 records are collected only when isIden is set; otherwise they
						// are dropped without a log. Attribute exactly 8 gives TYPE_PTT2, and any
						// other value gives TYPE_PTT1.
						case 7:
                            if(isIden) {
                                ContentValues v = new ContentValues();
                                v.put(Iden.NUMBER, value.getToken());
                                v.put(Iden.TYPE, attribute.getAttribute() == 8 ? Iden.TYPE_PTT2 : Iden.TYPE_PTT1);
                                idens.add(v);
                            }

                        break;
					}
				} catch (ClassCastException e) {
					throw new VItemException("Unable to cast suitable IToken (IField, IAttribute or IValue) for Contact VRecord fields", e);
				} catch (InvalidPropertiesFormatException e) {
					throw new VItemException("Unable to validate this record: " + baseRecord.toString(), e);
				}
			}
			
			// The name parts are joined as first part, space, rest, then trimmed, so {"a", "b c"}
			// gives "a b c".
			person.put(Contacts.People.NAME, toDisplayName(nameValue));

			//Processing addresses 
			Map<Integer, String> addressString = composeAddressStrings((VItem.Contact)item.getBodyToken());
			for(Map.Entry<Integer, String> entry : addressString.entrySet()) {
				ContentValues contactMethod = setPropForConMethods(
						new BaseValue(entry.getValue()),
						new Attribute_3(entry.getKey()),
						Contacts.KIND_POSTAL);
				contactMethods.addElement(contactMethod);
			}
			
			// For Insert, the local id becomes InsertContact's result, which is -1 when any insert
			// returned null. The return value stays true.
			boolean wasUpdated = true;
			if(item.getActionType() == DBconstans.ActionType.Insert) {
				item.setLocalID(InsertContact(cr, person, phoneNumbers, organizations, contactMethods, idens));
			} else {
				wasUpdated = false;
			}
			if (item.getActionType() == DBconstans.ActionType.Update)
				wasUpdated = UpdateContact(cr, item.getLocalID(), person, phoneNumbers, organizations, contactMethods, idens);

			// An empty photo string is skipped. Decoding or storing failures are logged and don't
			// change the return value.
			if (photo != null && !photo.equals("")) {
				try {
					Contacts.People.setPhotoData(context.getContentResolver(), 
							Uri.withAppendedPath(
								Contacts.People.CONTENT_URI, item.getLocalID() + ""),
							Base64_Custom.decode(photo.toCharArray()));

				} catch (Exception e) {
					BackupLog.log(Level.SEVERE, "Unable to retrieve a photo data", e);
				} 
			}
			return wasUpdated;
		}
		return true;
	}

    // Trims the name and splits it at the first space into the first part and the trimmed rest.
    // With no space, the second element is null. A null input returns null.
    private String[] fromDisplayName(String nameValue) {
		if (nameValue == null)
			return null;
		
		nameValue = nameValue.trim();
		int indexOfFirstSpace = nameValue.indexOf(' ');
		
		if(indexOfFirstSpace == -1)
			return new String[] {
				nameValue,
				null
			};
		else {
			return new String[] {
				nameValue.substring(0, indexOfFirstSpace).trim(),
				nameValue.substring(indexOfFirstSpace + 1).trim()
			};
		}
	}

	// Joins the parts with one space and trims, so an empty first or second part leaves no stray
	// space. Two empty parts give "".
	private String toDisplayName(String[] nameValue) {
		return (nameValue[0] + " " + nameValue[1]).trim();
	}

	// Replaces a person's data. It updates the people row, then, for phones, contact methods,
	// organizations and (when isIden is set) PTT rows, deletes every existing row for the person
	// and inserts the new ones. Returns false if the person row is missing or any insert returns
	// null. Exceptions in the PTT part are only logged.
	private static boolean UpdateContact(ContentResolver cr, long personID,
			ContentValues person, Vector<ContentValues> phoneNumbers,
			Vector<ContentValues> organizations,
			Vector<ContentValues> contactMethods,
			Vector<ContentValues> idens) {
		boolean isDataValid = true;
		Uri uri = Uri.withAppendedPath(Contacts.People.CONTENT_URI, Long.toString(personID));
	
		// Zero updated rows means no person has this id, so nothing else is touched.
		if(cr.update(uri, person, null, null) == 0)
			return false;

		// Phones are listed through the person's phones subdirectory and deleted one by one by
		// their _ID under that same path.
		Cursor phoneCursor = cr.query(Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY), 
				null, null, null, null);
		
		while(phoneCursor != null && phoneCursor.moveToNext()) {
			cr.delete(
				Uri.withAppendedPath(uri,
				Contacts.People.Phones.CONTENT_DIRECTORY + "/" + 
				phoneCursor.getString(phoneCursor.getColumnIndex(Contacts.Phones._ID))), null, null);
		}
				
		if(phoneCursor != null)
			phoneCursor.close();

		// Returns at the first failed insert. Tables handled later keep their old rows, while
		// earlier tables have already been replaced.
		for(ContentValues phone : phoneNumbers) {
			if(cr.insert(
					Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY),
					phone) == null)
				return false;
		}
		
		// Contact methods are found by PERSON_ID across the whole table and deleted by _ID through
		// the global ContactMethods URI.
		Cursor conCursor = 
			cr.query(Contacts.ContactMethods.CONTENT_URI, null,
					Contacts.ContactMethods.PERSON_ID + " = " + personID, null, null);
		int con_id = conCursor.getColumnIndex(Contacts.ContactMethods._ID);
		
		while(conCursor != null && conCursor.moveToNext()) {
			cr.delete(
					Uri.withAppendedPath(Contacts.ContactMethods.CONTENT_URI, conCursor.getString(con_id)), 
					null, null);
		}

		if(conCursor != null)
			conCursor.close();

		for(ContentValues contactMethod : contactMethods) {
			if(cr.insert(
					Uri.withAppendedPath(uri, Contacts.People.ContactMethods.CONTENT_DIRECTORY),
					contactMethod) == null)
				return false;
		}
		
		// Organizations are queried under the person's path and deleted by _ID through the global
		// Organizations URI.
		Cursor orgCursor = 
			cr.query(Uri.withAppendedPath(uri, Contacts.Organizations.CONTENT_DIRECTORY), 
					null,
					Contacts.ContactMethods.PERSON_ID + " = " + personID, null, null);
		int org_id = orgCursor.getColumnIndex(Contacts.Organizations._ID);
		
		while(orgCursor != null && orgCursor.moveToNext()) {
			cr.delete(Uri.withAppendedPath(Contacts.Organizations.CONTENT_URI, orgCursor.getString(org_id)), 
					null, null);
		}
		
		if(orgCursor != null)
			orgCursor.close();

		for(ContentValues org : organizations) {
			if(cr.insert(
					Uri.withAppendedPath(uri, Contacts.Organizations.CONTENT_DIRECTORY),
					org) == null)
				return false;
		}

        // PTT rows are replaced the same way, but inside a try, so a missing or failing table
        // doesn't fail the update.
        if(isIden)
            try {
                Cursor idenCursor =
                    cr.query(Uri.withAppendedPath(uri, Iden.CONTENT_DIRECTORY),
                            null, Iden.PERSON_ID + " = " + personID, null, null);
                int iden_id = idenCursor.getColumnIndex(Iden._ID);

                while(idenCursor != null && idenCursor.moveToNext()) {
                    cr.delete(Uri.withAppendedPath(Iden.CONTENT_URI, idenCursor.getString(iden_id)), null, null);
                }

                if(idenCursor != null)
                    idenCursor.close();

                for(ContentValues v : idens) {
                    if(cr.insert(Uri.withAppendedPath(uri, Iden.CONTENT_DIRECTORY), v) == null)
                        return false;
                }
            } catch (Exception e) {
                BackupLog.log(Level.SEVERE, DbManagement_AL_3_4.class, "UpdateContact", "Unable to process PTT field", e);
            }

		return isDataValid;
	}

	// Creates the person in the My Contacts group, then inserts each child row under the new
	// person's URI. Returns the new id, or -1 as soon as the person insert or any child insert
	// fails. Rows already inserted stay in place.
	private static int InsertContact(ContentResolver c, ContentValues person,
			Vector<ContentValues> phoneNumbers,
			Vector<ContentValues> organizations,
			Vector<ContentValues> contactMethods,
            Vector<ContentValues> idens) {
        // createPersonInMyContactsGroup returns the new person's URI, or null when the insert
        // fails.
        Uri uri = Contacts.People.createPersonInMyContactsGroup(c, person);
		
		if(uri == null)
			return -1;
		
		for(ContentValues phone : phoneNumbers)
			if(c.insert(
					Uri.withAppendedPath(uri, Contacts.People.Phones.CONTENT_DIRECTORY),
					phone) == null)
			return -1;
		
		for(ContentValues org : organizations)
			if(c.insert(
					Uri.withAppendedPath(uri, Contacts.Organizations.CONTENT_DIRECTORY),
					org) == null)
			return -1;
		
		for(ContentValues contactMethod : contactMethods)
			if(c.insert(
					Uri.withAppendedPath(uri, Contacts.People.ContactMethods.CONTENT_DIRECTORY),
					contactMethod) == null)
				return -1;

        for(ContentValues v : idens)
            if(c.insert(
                    Uri.withAppendedPath(uri, Iden.CONTENT_DIRECTORY),
                    v) == null)
                return -1;

		// The id is the last path segment of the person URI, so ".../people/42" gives 42.
		return Integer.parseInt(uri.getLastPathSegment());		
	}

	// Builds a contact-method row of the given kind. Bits are tested in the order home (1), work
	// (2), other (8), so attribute 3 becomes TYPE_HOME; with none of them set the type is -1. Bit
	// 16 sets ISPRIMARY, so 17 gives a primary home entry.
	private static ContentValues setPropForConMethods(BaseValue value,
			Attribute_3 attribute, int contType) {
		ContentValues cv = new ContentValues();
		cv.put(Contacts.ContactMethods.DATA, value.getToken());
		cv.put(Contacts.ContactMethods.KIND, contType);
		
		if((attribute.getAttribute() & 1) == 1) //home
			cv.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_HOME);
		else if((attribute.getAttribute() & 2) == 2) //work
			cv.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_WORK);
		else if((attribute.getAttribute() & 8) == 8) //employee
			cv.put(Contacts.ContactMethods.TYPE, Contacts.ContactMethods.TYPE_OTHER);
		else
			cv.put(Contacts.ContactMethods.TYPE, -1);
		
		int primary = attribute.getAttribute() & 16;
		cv.put(Contacts.ContactMethods.ISPRIMARY, (primary == 16) ? 1 : 0);
		return cv;
	}
	
	// The attendee hooks have no work to do here. They leave the values, cursor and meeting
	// unchanged.
	@Override
	protected void setAttendeeDataExist(ContentValues values,
			VItem.Meeting meetings) {
		// Nothing to do
	}

	@Override
	protected void setAttendeeDataExist(Cursor cursor,
			VItem.Meeting meetings) {
		// Nothing to do
	}

	@Override
	protected void processAttendees(ContentResolver c, VItem.Meeting meeting,
			int method) throws Exception {
		// Nothing to do
	}

	// Returns null, not an empty list.
	@Override
	protected ArrayList<String> getUnSupportedCalendarIds() {
		return null;
	}

	@Override
	protected void fillAttendeeData(Cursor cursor, VItem.Meeting meeting,
			int columnIndex) {
		// Nothing to do
		
	}

    // Column names and content URI for the per-person PTT table that is read and written above.
    // isIden controls whether it is used.
    public static final class Iden {
        /**
         * The person_id of the person
         */
        public static final String PERSON_ID = "person";

        /**
         * The Type of the Idendispatch
         */
        public static final String TYPE ="iden_type";

        /**
         * The Number of the Idendispatch
         */
        public static final String NUMBER = "iden_number";

        public static final String NUMBER_KEY = "iden_number_key";

        /**
         * The Label of the Idendispatch
         */
        public static final String LABEL = "iden_label";

        /**
         * The isprimary flag of the Idendispatch
         */
        public static final String IS_PRIMARY = "isprimary";

        /**
         * Content URI used to access Idendispatch records
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(Contacts.CONTENT_URI, Iden.CONTENT_DIRECTORY);

        public static final String _ID = "_id";

        /**
         * CONTENT_URI above uses this constant. As a compile-time String constant it is inlined,
         * so declaring it later doesn't leave the URI built from null.
         */
        public static final String CONTENT_DIRECTORY = "idendispatches";

        /**
         * These values are stored in Iden.TYPE. afMapping keys them as 301 and 302.
         */
        public static final int TYPE_PTT1 = 1;
        public static final int TYPE_PTT2 = 2;
    }
}
