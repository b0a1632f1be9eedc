/*
 * Translates Android contacts between the platform contacts provider and the app's VItem/VRecord
 * contact model, and also handles calendar attendee rows and contact photo thumbnails. A static
 * block registers one ContentTypeMap per data mime type, which turns provider columns and type
 * codes into numeric field ids and attribute bits, and indexes each map by mime type and by field
 * id. Backup calls getContactCursors, which builds a cached account filter and returns raw-contact
 * and entity cursors sorted by _id. It then calls fillVItemContactBody, which walks both cursors
 * together to build one Contact per raw contact. Restore goes through processContactVItem, which
 * runs the maps in reverse to build ContentProviderOperation batches, collecting builders per data
 * kind in the static maps and clearing them after each item.
 */
package com.galravo.backup.AppData;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;

import com.galravo.backup.AppData.Vitems.BaseValue;
import com.galravo.backup.AppData.Vitems.VItem;
import com.galravo.backup.AppData.Vitems.VItem.Contact;
import com.galravo.backup.AppData.Vitems.VItem.Meeting;
import com.galravo.backup.AppData.Vitems.VItemException;
import com.galravo.backup.AppData.Vitems.VRecord;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.AppLogic.IConfig;
import com.galravo.backup.AppLogic.Motorola_MB252;
import com.galravo.backup.utils.Base64_Custom;
import com.galravo.backup.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

public class DbManagment_AL_5_10 extends DbManagment {

	/**
	 * Keyed by provider mime type, plus the pseudo type "raw_c" for raw-contact columns.
	 * fillVItemContactBody looks up each entity row's mimetype here, and rows of an unregistered
	 * type add nothing.
	 */
	private static HashMap<String,ContentTypeMap> mimeToCTypesMap = new HashMap<String,ContentTypeMap>(16);
	/**
	 * Keyed by field id and filled by each ContentTypeMap constructor, so restore can find the
	 * data kind of a VRecord. A later registration overwrites an earlier one for the same id: id 0
	 * is registered by Im.DATA, Relation.NAME and Event.START_DATE, and ends up on the Event map.
	 */
	private static HashMap<Integer,ContentTypeMap> fieldToCTypeMap = new HashMap<Integer,ContentTypeMap>(16);
	/**
	 * Scratch maps used only while the static block builds each ContentTypeMap. Each constructor
	 * sets all three back to null, so every entry must assign fresh maps before its constructor
	 * call.
	 */
	private static HashMap<Object,Integer> tmpTF_Map = null;
	private static HashMap<Object,Integer> tmpAF_Map = null;
	private static HashMap<Object,Integer> tmpException_Map = null;	 
	/**
	 * Loaded from the platform config on first use by isAccountDescriptionPhoneType or
	 * isAccountDescriptionValid, then kept while the class stays loaded.
	 */
	private static HashSet<IConfig.AccountDescriptionRecord> notSupportedADset;

	/**
	 * Read during class initialisation, so GProp.platformConfig must already be set when this
	 * class is first loaded. It supplies the fallback account name and type for contacts whose
	 * account is rejected.
	 */
	private static final IConfig.AccountDescriptionRecord phoneAccountDescription =
			GProp.platformConfig.getAccountDescription(IConfig.AccountDescriptionType.PHONE);

	/**
	 * Column names and type codes for the Iden data kind, registered only when isIden is set. The
	 * two PTT type codes map to attribute values 0 and 8.
	 */
	public static final class Iden  {
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/dispatch_v2";
		public static final String NUMBER = "data1";
		public static final String TYPE = "data2";
		public static final String NUMBER_KEY = "data4";
		public static final String _ID = "_id";
		public static final int TYPE_PTT1 = 1;
		public static final int TYPE_PTT2 = 2;
	}

	/**
	 * Describes one contact data kind: how its columns and type codes become field ids and
	 * attribute bits when reading, plus the inverse maps used when writing. exceptionMap has two
	 * uses. With exceptionColumnName set, it maps the value of that type column to a field id (Im,
	 * Relation, Event). With exceptionColumnName null, it maps each column to extra attribute bits
	 * (postal addresses).
	 */
	private static class ContentTypeMap {
		public final String mimeType;
		public final int instanceId;
		/**
		 * Column name to field id; for the raw-contact pseudo type these are columns of the
		 * RawContacts row.
		 */
		public final HashMap<Object,Integer> tfMapping;
		/**
		 * Value of the attColumnName type column to attribute bits; null when the kind has no such
		 * mapping.
		 */
		public final HashMap<Object,Integer> afMapping;
		public final HashMap<Object,Integer> exceptionMap;
		public final String attColumnName;
		public final String exceptionColumnName;
		public final HashMap<Integer,Object> inverseTfMapping;
		public final HashMap<Integer,Object> inverseAfMapping;
		public final HashMap<Integer,Object> inverseExceptionMap;
		/**
		 * Builders collected for the item being restored. They live as long as the static maps,
		 * are created on demand in processContactVItem, and are set back to null once their
		 * operations are added to the batch.
		 */
		public Vector<ContentProviderOperation.Builder> cBuilderList = null;
		
		/**
		 * Starts at -1 and is post-incremented, so the first map gets instanceId -1, the next 0,
		 * and so on.
		 */
		public static int instanceCounter = -1;

		
		@SuppressWarnings("unchecked")
		public ContentTypeMap(String mimeType, HashMap<Object,Integer> tfMapping, HashMap<Object,Integer> afMapping, String attColumnName){
			this(mimeType, tfMapping, afMapping, attColumnName, null, null);
		}

		@SuppressWarnings("unchecked")
		public ContentTypeMap(String mimeType, HashMap<Object,Integer> tfMapping){
			this(mimeType, tfMapping,null,null);
		}
		
		@SuppressWarnings("unchecked")
		public ContentTypeMap(String mimeType, HashMap<Object,Integer> tfMapping, HashMap<Object,Integer> afMapping,
							  String attColumnName, HashMap<Object,Integer> exceptionMap, String exceptionColumnName){
			super();
			this.mimeType = mimeType;
			this.instanceId = instanceCounter++;
			this.tfMapping = tfMapping;
			this.afMapping = afMapping;
			this.exceptionMap = exceptionMap;
			this.attColumnName = attColumnName;
			this.exceptionColumnName = exceptionColumnName;

			// Registration uses the caller's map objects as given and happens before the inverse
			// maps are built. Field ids from exceptionMap are registered only for kinds with a
			// type column, so postal attribute bits never become field ids.
			addToFieldToCTypeMap();
			inverseTfMapping = getInverseMap(this.tfMapping);
			inverseAfMapping = getInverseMap(this.afMapping);
			inverseExceptionMap = getInverseMap(this.exceptionMap);

			//not required anymore
			tmpAF_Map = null;
			tmpTF_Map = null;
			tmpException_Map = null;
		}
		
		private void addToFieldToCTypeMap(){
			for (Object field : tfMapping.keySet()) {
				fieldToCTypeMap.put(tfMapping.get(field), this);
			}

			if(this.exceptionMap != null && exceptionColumnName != null){
				for (Object field : this.exceptionMap.keySet()) {
					fieldToCTypeMap.put(this.exceptionMap.get(field), this);
				}				
			}
		}
		
		/**
		 * When several keys share a value, the key iterated last wins. All six postal columns map
		 * to field 20, so the postal inverse tf map keeps just one of them; postal writing uses
		 * inverseExceptionMap instead. Null input gives null.
		 */
		private static <T1, T2> HashMap<T2, T1> getInverseMap(HashMap<T1,T2> aIn){
			if (aIn == null)
				return null;
			
			HashMap<T2, T1> result = new HashMap<T2, T1>();
			for (T1 entry : aIn.keySet()) {
				result.put(aIn.get(entry),entry);
			}
			return result;
		}
	}
	
	/**
	 * Pseudo mime key for columns read from the RawContacts row itself rather than from a data
	 * row.
	 */
	private static final String RAW_CONTACT_CONTENT_TYPE = "raw_c";
	/**
	 * WHERE suffix built on the first getContactCursors call and reused afterwards, so later
	 * changes to the account settings do not reach it while the class stays loaded.
	 */
	private static String whereRestricted = null;

	/**
	 * Map for custom ringtone (100), account type (201) and account name (202). Restore handles it
	 * apart from the others, putting its values on the raw-contact builder instead of a data row.
	 */
	private static ContentTypeMap rawContactDataTMap;


	/**
	 * Builds one Contact from the raw contact at the current row of contactCursor[0] and from each
	 * following entity row of contactCursor[1] with the same _id, leaving contactCursor[1] on the
	 * first row of the next raw contact. Both cursors must be sorted by _id ascending, as
	 * getContactCursors returns them. When contactCursor[1] runs out it is closed and its slot set
	 * to null, so later calls add no data rows. If the Contact cannot be built or is not valid,
	 * Monitor.damagedVItem is returned.
	 */
	@Override
	public VItem fillVItemContactBody(Cursor contactCursor[], boolean emptyImages) throws CursorIndexOutOfBoundsException {
		Contact vItemVContact = null;
		long contactId = -1;
		String contactThumbHash = null;
		
		try {
			contactId = contactCursor[0].getLong(contactCursor[0].getColumnIndex(BaseColumns._ID));
			vItemVContact = new Contact(contactId, Field_3.class, Attribute_3.class, BaseValue.class);
			boolean isPrimaryAccount = false;
			String simIndicateColumnName = GProp.platformConfig.getSimIndicateColumnName();
		
			// When a SIM indicator column is configured, the contact counts as primary only when
			// Utils.toInt, given the default -1, yields -1. A read failure, or no configured
			// column, also counts as primary. Non-primary contacts still get their raw-contact
			// fields but no data rows.
			if (simIndicateColumnName != null && simIndicateColumnName.length() > 0){
				try{
					isPrimaryAccount = Utils.toInt(contactCursor[0].getString(contactCursor[0].getColumnIndex(simIndicateColumnName)),-1) == -1;
				}catch(Exception ex){
					BackupLog.log(Level.SEVERE, DbManagment.class, "fillVItemContactBody",
							"Unable to retrieve: [" + simIndicateColumnName + "] value " , ex);
					isPrimaryAccount = true;
				}
			}else
				isPrimaryAccount = true;
				
	        // Ringtone and account columns come from the raw-contact row.
	        // getValidAccountDescription swaps a rejected account name or type for the phone
	        // account's value. A null result, such as a missing ringtone or a null account value,
	        // adds no record. A failure on one column is logged and the other columns are still
	        // read.
	        for (Object field : rawContactDataTMap.tfMapping.keySet()) {
	        	try{
	        		String value = contactCursor[0].getString(contactCursor[0].getColumnIndex(field.toString()));
					int fieldId = rawContactDataTMap.tfMapping.get(field);
					String theAccountDescription = getValidAccountDescription(fieldId, value);
	        		if(theAccountDescription != null)
	        			vItemVContact.add(validateVRecord(new VRecord(new Field_3(fieldId), new Attribute_3(0), new BaseValue(theAccountDescription)),true));
	        	}catch(Exception ex){
	        		BackupLog.log(Level.SEVERE, DbManagment.class, "fillVItemContactBody",
	        				"Unable to retrieve: [" + field + "] from " + rawContactDataTMap.mimeType, ex);
	        	}
	        }
	        // Set by the first photo row whose is_super_primary is non-zero. After that, later
	        // photo rows of this contact are skipped, while photo rows read before it are kept.
	        boolean isSuperPrimary = false;
	        // Consumes entity rows while they belong to this raw contact. Rows of an unregistered
	        // kind, or of a non-primary contact, are stepped over without adding records.
	        while(contactCursor[1] != null && !contactCursor[1].isClosed() && contactId == contactCursor[1].getLong(contactCursor[1].getColumnIndex(BaseColumns._ID))){
				ContentTypeMap cMap = mimeToCTypesMap.get(contactCursor[1].getString(contactCursor[1].getColumnIndex(Data.MIMETYPE)));

				if(isPrimaryAccount && cMap != null){
			    	for (Object field : cMap.tfMapping.keySet()) {
		        		// Only the photo column goes through the super-primary check. A missing
		        		// is_super_primary column or a read error means no photo row is skipped.
		        		if(field == Data.DATA15){
		        			// only the first super primary photo is taken
		        			try{
								int isSuperPrimaryColumn = contactCursor[1].getColumnIndex(StructuredPostal.IS_SUPER_PRIMARY);
								if(isSuperPrimaryColumn != -1){
									int value = contactCursor[1].getInt(isSuperPrimaryColumn);
			        				if(!isSuperPrimary){
			        					if(value != 0){
			        						isSuperPrimary = true;
					    		    	}
			        				}else						    		    			
			        					continue;
			        			}
		        			}catch(Exception e){}
		        		}
						String value = null;
		        		// Photos are stored as a CRC32-based hash of the blob, not the image
		        		// itself. With emptyImages the value is an empty string and
		        		// contactThumbHash is set, which triggers the moveToLast call after the
		        		// loop.
		        		if(field == Data.DATA15){
							if(emptyImages){
								value = "";
								contactThumbHash = value;
							}else
								value = calcThumbnailHash(contactCursor[1]);							
		        		}else
		        			value = contactCursor[1].getString(contactCursor[1].getColumnIndex(field.toString()));
		    		
		    			// A null column value adds nothing, so an empty data column yields no
		    			// record.
		    			if(value != null)
		        		{
							int fieldId = -1;
							int attId = 0;
			        		try{
			            		// For Im, Relation and Event the type column picks the field id;
			            		// for example, an Im row with protocol PROTOCOL_AIM becomes field
			            		// 14. A type value with no entry unboxes null, and the outer catch
			            		// logs it and drops the record. Every other kind takes the field
			            		// id of the column itself.
			            		if(cMap.exceptionMap != null && cMap.exceptionColumnName != null){
			            			fieldId = cMap.exceptionMap.get(contactCursor[1].getInt(contactCursor[1]
						    		        		.getColumnIndex(cMap.exceptionColumnName)));			            				
			                		}else {
			                			fieldId = cMap.tfMapping.get(field);
			            			}
			            		
			                	// For postal addresses the column's bit is ORed into the
			                	// attribute, then the type bits below it. A CITY column (32768) of
			                	// a TYPE_HOME address (1) gives field 20 with attribute 32769. A
			                	// column missing from exceptionMap resets the attribute to 0.
			                	try{
									if (cMap.exceptionMap != null && cMap.exceptionColumnName == null)
			                    		attId |= cMap.exceptionMap.get(field);
			                	}catch(Exception ex){
			                		attId = 0;
			                	}
			                	// A type value missing from afMapping unboxes null. The warning is
			                	// logged and the record is still added with the attribute bits
			                	// gathered so far.
			                	try{
									if (cMap.afMapping != null)
										attId |= cMap.afMapping.get(contactCursor[1].getInt(contactCursor[1]
												.getColumnIndex(cMap.attColumnName)));
			                	}
			                	catch (NullPointerException npEx){
			                		BackupLog.log(Level.WARNING, DbManagment.class, "fillVItemContactBody",
			                				"Unable to retrieve attribute for mimeType[" + cMap.mimeType + "] field [" + fieldId + "]");
			                	}
			            		
			            		if(attId == 0)
			            			attId = 0;
			        			vItemVContact.add(validateVRecord(new VRecord
											(new Field_3(fieldId),
													new Attribute_3(attId),
													new BaseValue(value)),true));
			        		}catch (Exception ex) {
								BackupLog.log(Level.SEVERE, DbManagment.class, "fillVItemContactBody",
										"Unable to retrieve: [" + String.valueOf(field) + "] + from " + cMap.mimeType, ex);
							}
		        		}
					}
				}
				// The nulled slot tells both later calls and the caller that the entity cursor is
				// finished and already closed.
				if(!contactCursor[1].moveToNext()){
					contactCursor[1].close();
					contactCursor[1] = null;
				}

	        }
			
		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, DbManagment.class, "fillVItemContactBody", "Unable to retrieve any data", e);
		}
		// contactThumbHash is non-null only when emptyImages turned a photo row into a record, so
		// moveToLast runs only for contacts whose photo row was reached in the loop.
		if (emptyImages && vItemVContact != null && contactThumbHash != null){
			vItemVContact.moveToLast(99, 0);
		}
		return (vItemVContact != null && vItemVContact.isValid()) ? new VItem(vItemVContact, contactId) : Monitor.damagedVItem;
	}

	/**
	 * Recomputes the photo hash from the raw contact's photo rows, taking the super-primary row
	 * first by the sort order, and stores it unfolded on the Contact. The hash comes from
	 * calcThumbnailHash, the same function fillVItemContactBody uses. The VItem is returned
	 * whether or not this succeeds.
	 */
	@Override
	public VItem updateVItemContactThumbHash(VItem vItem) {
		Cursor contactDataCursor = null;
		try {
			contactDataCursor = context.getContentResolver()
					.query(RawContactsEntity.CONTENT_URI, 
							new String[]{RawContacts.Data.DATA15},
							"_id=? AND mimetype =?", new String[]{Long.toString(vItem.getLocalID()),
											Photo.CONTENT_ITEM_TYPE
									},
							"_id ASC, is_super_primary DESC");

			boolean isSrcPhotoExist = contactDataCursor.moveToFirst();
			if(isSrcPhotoExist){
					((Contact)vItem.getBodyToken()).setThumbnailHash(VItem.unfoldHash(calcThumbnailHash(contactDataCursor)));
			}
		} catch (Exception e) {
			BackupLog.log(Level.WARNING, "Unable to update thumbnail hash");
		}finally{
			if(contactDataCursor != null)
				contactDataCursor.close();
		}
		return vItem;
	}
	
	/**
	 * True when at least one photo data row exists for the given raw contact id; a query failure
	 * is logged and gives false. processContactVItem uses it to choose between inserting and
	 * updating the photo row.
	 */
	public boolean isContactHasPhoto(long aContactId){
		boolean result = false;
		Cursor contactDataCursor = null;
		try{
		contactDataCursor = context.getContentResolver()
		.query(RawContactsEntity.CONTENT_URI, 
				new String[]{RawContacts.Data.DATA15},
				"_id=? AND mimetype =?", new String[]{Long.toString(aContactId),
								Photo.CONTENT_ITEM_TYPE},
				"_id ASC");

			if(contactDataCursor.getCount() > 0)
				result = true;
		}catch (Exception e) {
			BackupLog.log(Level.WARNING, "Unable to check if contact has photo");
		}finally{
			if(contactDataCursor != null)
				contactDataCursor.close();
		}
		
		return result;
	}
	
	/**
	 * Loaded by isAccountDescriptionValid using the value that
	 * GProp.isToBackupOnlyPhoneContactsTypes has on that first call; later changes to the flag do
	 * not reload it.
	 */
	private static HashSet<IConfig.AccountDescriptionRecord> supportedADset; 

	static{
		tmpTF_Map = new HashMap<Object, Integer>();
		tmpTF_Map.put(RawContacts.CUSTOM_RINGTONE, 100);
		tmpTF_Map.put(RawContacts.ACCOUNT_TYPE, 201);
		tmpTF_Map.put(RawContacts.ACCOUNT_NAME, 202);

		// Created first, so rawContactDataTMap is set before processContactVItem compares other
		// maps against it.
		rawContactDataTMap = new ContentTypeMap(RAW_CONTACT_CONTENT_TYPE, tmpTF_Map);
		
		mimeToCTypesMap.put(RAW_CONTACT_CONTENT_TYPE, rawContactDataTMap);
		
		tmpTF_Map = new HashMap<Object, Integer>();
		// All five name columns share one data row. Because this kind has more than one column,
		// restore writes them into the same builder.
		tmpTF_Map.put(StructuredName.FAMILY_NAME, 32);
		tmpTF_Map.put(StructuredName.GIVEN_NAME, 31);
		tmpTF_Map.put(StructuredName.MIDDLE_NAME, 41);
		tmpTF_Map.put(StructuredName.PREFIX, 37);
		tmpTF_Map.put(StructuredName.SUFFIX, 36);
		
		mimeToCTypesMap.put(StructuredName.CONTENT_ITEM_TYPE, 
				new ContentTypeMap(StructuredName.CONTENT_ITEM_TYPE, tmpTF_Map));
		
		tmpTF_Map = new HashMap<Object, Integer>();
		tmpTF_Map.put(Note.NOTE, 4);
		mimeToCTypesMap.put(Note.CONTENT_ITEM_TYPE, 
				new ContentTypeMap(Note.CONTENT_ITEM_TYPE, tmpTF_Map));
		
		tmpTF_Map = new HashMap<Object, Integer>();
		tmpAF_Map = new HashMap<Object, Integer>();
		tmpTF_Map.put(Phone.NUMBER, 1);
		tmpAF_Map.put(Phone.TYPE_ASSISTANT, 256);
		tmpAF_Map.put(Phone.TYPE_CAR, 1048576);
		tmpAF_Map.put(Phone.TYPE_COMPANY_MAIN, 4);
		tmpAF_Map.put(Phone.TYPE_FAX_HOME, 65);
		tmpAF_Map.put(Phone.TYPE_FAX_WORK, 66);
		tmpAF_Map.put(Phone.TYPE_HOME, 1);
		// Main numbers carry attribute 0, and restore turns attribute 0 back into TYPE_MAIN.
		tmpAF_Map.put(Phone.TYPE_MAIN, 0);
		tmpAF_Map.put(Phone.TYPE_MOBILE, 32);
		tmpAF_Map.put(Phone.TYPE_OTHER, 8);
		tmpAF_Map.put(Phone.TYPE_OTHER_FAX, 72);
		tmpAF_Map.put(Phone.TYPE_PAGER, 128);
		tmpAF_Map.put(Phone.TYPE_RADIO, 2097152);
		tmpAF_Map.put(Phone.TYPE_WORK, 2);
		tmpAF_Map.put(Phone.TYPE_WORK_PAGER, 130);
		tmpAF_Map.put(Phone.TYPE_WORK_MOBILE, 34);
		tmpAF_Map.put(Phone.TYPE_CALLBACK, 67108864);
		tmpAF_Map.put(Phone.TYPE_TELEX, 134217728);
		tmpAF_Map.put(Phone.TYPE_TTY_TDD, 268435456);
		tmpAF_Map.put(Phone.TYPE_MMS, 536870912);
		tmpAF_Map.put(Phone.TYPE_ISDN, 1073741824);
		// Phone.TYPE is the column read through tmpAF_Map and written back from the attribute on
		// restore. An attribute that is not in the map writes a null type.
		mimeToCTypesMap.put(Phone.CONTENT_ITEM_TYPE, 
				new ContentTypeMap(Phone.CONTENT_ITEM_TYPE, tmpTF_Map, tmpAF_Map,Phone.TYPE));
		
		tmpTF_Map = new HashMap<Object, Integer>();
		tmpAF_Map = new HashMap<Object, Integer>();
		tmpTF_Map.put(Organization.COMPANY, 50);
		tmpAF_Map.put(Organization.TYPE_WORK, 2);
		tmpAF_Map.put(Organization.TYPE_OTHER, 8);
		tmpAF_Map.put(Organization.TYPE_CUSTOM, 0);
		mimeToCTypesMap.put(Organization.CONTENT_ITEM_TYPE, 
				new ContentTypeMap(Organization.CONTENT_ITEM_TYPE, tmpTF_Map, tmpAF_Map, Organization.TYPE ));
		
		tmpTF_Map = new HashMap<Object, Integer>();
		tmpTF_Map.put(Nickname.NAME, 33);
		mimeToCTypesMap.put(Nickname.CONTENT_ITEM_TYPE, 
				new ContentTypeMap(Nickname.CONTENT_ITEM_TYPE, tmpTF_Map));
		tmpTF_Map = new HashMap<Object, Integer>();
		tmpAF_Map = new HashMap<Object, Integer>();
		tmpTF_Map.put(Email.DATA, 6);
		
		// With isEmailCustomFieldIssue, TYPE_CUSTOM takes the same bits as TYPE_OTHER (8), and the
		// inverse map then holds just one of the two for attribute 8.
		if((GProp.platformConfig != null) && (GProp.platformConfig.isEmailCustomFieldIssue()))
			tmpAF_Map.put(Email.TYPE_CUSTOM, 8);
		else
			tmpAF_Map.put(Email.TYPE_CUSTOM, 0);
		tmpAF_Map.put(Email.TYPE_WORK, 2);
		tmpAF_Map.put(Email.TYPE_OTHER, 8);
		tmpAF_Map.put(Email.TYPE_HOME, 1);
		tmpAF_Map.put(Email.TYPE_MOBILE, 32);
		mimeToCTypesMap.put(Email.CONTENT_ITEM_TYPE, 
				new ContentTypeMap(Email.CONTENT_ITEM_TYPE, tmpTF_Map, tmpAF_Map, Email.TYPE ));
		
		tmpTF_Map = new HashMap<Object, Integer>();
		tmpException_Map = new HashMap<Object, Integer>();
		// Im.DATA gets field id 0 only so restore can find the value column; the field id actually
		// stored comes from the protocol column through tmpException_Map. tmpAF_Map is null at
		// this point because the email constructor cleared it, so IM rows carry no type bits.
		tmpTF_Map.put(Im.DATA, 0);
		
		tmpException_Map.put(Im.PROTOCOL_AIM, 14);
		tmpException_Map.put(Im.PROTOCOL_GOOGLE_TALK, 19);
		tmpException_Map.put(Im.PROTOCOL_ICQ, 10);
		tmpException_Map.put(Im.PROTOCOL_JABBER, 12);
		tmpException_Map.put(Im.PROTOCOL_MSN, 13);
		tmpException_Map.put(Im.PROTOCOL_QQ, 17);
		tmpException_Map.put(Im.PROTOCOL_SKYPE, 18);
		tmpException_Map.put(Im.PROTOCOL_YAHOO, 11);
		mimeToCTypesMap.put(Im.CONTENT_ITEM_TYPE, 
				new ContentTypeMap(Im.CONTENT_ITEM_TYPE, tmpTF_Map, tmpAF_Map,null, tmpException_Map, Im.PROTOCOL));
		
		tmpTF_Map = new HashMap<Object, Integer>();
		tmpAF_Map = new HashMap<Object, Integer>();
		tmpException_Map = new HashMap<Object, Integer>();
		
		// All six address columns share field 20 and are told apart only by their bit in
		// tmpException_Map. No exceptionColumnName is passed, which selects the attribute-bit use
		// of the exception map.
		tmpTF_Map.put(StructuredPostal.POBOX, 20);
		tmpTF_Map.put(StructuredPostal.POSTCODE, 20);
		tmpTF_Map.put(StructuredPostal.STREET, 20);
		tmpTF_Map.put(StructuredPostal.REGION, 20);
		tmpTF_Map.put(StructuredPostal.COUNTRY, 20);
		tmpTF_Map.put(StructuredPostal.CITY, 20);
		
		// Column bits sit above 0x7ff and type bits below it, which is how restore splits an
		// attribute back into a column and an address type.
		tmpException_Map.put(StructuredPostal.CITY, 32768);
		tmpException_Map.put(StructuredPostal.POBOX, 524288);
		tmpException_Map.put(StructuredPostal.POSTCODE, 131072);
		tmpException_Map.put(StructuredPostal.STREET, 65536);
		tmpException_Map.put(StructuredPostal.REGION, 16384);
		tmpException_Map.put(StructuredPostal.COUNTRY, 4096);
		
		tmpAF_Map.put(StructuredPostal.TYPE_HOME, 1);
		tmpAF_Map.put(StructuredPostal.TYPE_WORK, 2);
		tmpAF_Map.put(StructuredPostal.TYPE_OTHER, 8);
		
		mimeToCTypesMap.put(StructuredPostal.CONTENT_ITEM_TYPE, 
				new ContentTypeMap(StructuredPostal.CONTENT_ITEM_TYPE, tmpTF_Map, tmpAF_Map,StructuredPostal.TYPE,tmpException_Map, null));
		

		tmpTF_Map = new HashMap<Object, Integer>();
		tmpException_Map = new HashMap<Object, Integer>();
		// The relation type column picks the field id (for example, TYPE_BROTHER gives 47). The
		// name goes into Relation.NAME, which restore finds through the tf entry with id 0.
		tmpTF_Map.put(Relation.NAME, 0);
		tmpException_Map.put(Relation.TYPE_ASSISTANT, 39);
		tmpException_Map.put(Relation.TYPE_BROTHER, 47);
		tmpException_Map.put(Relation.TYPE_SISTER, 46);
		tmpException_Map.put(Relation.TYPE_CHILD, 40);
		tmpException_Map.put(Relation.TYPE_FATHER, 44);
		tmpException_Map.put(Relation.TYPE_MOTHER, 45);
		tmpException_Map.put(Relation.TYPE_FRIEND, 48);
		tmpException_Map.put(Relation.TYPE_PARENT, 49);
		tmpException_Map.put(Relation.TYPE_SPOUSE, 53);
		tmpException_Map.put(Relation.TYPE_MANAGER, 58);
		tmpException_Map.put(Relation.TYPE_PARTNER, 59);
		mimeToCTypesMap.put(Relation.CONTENT_ITEM_TYPE, 
				new ContentTypeMap(Relation.CONTENT_ITEM_TYPE, tmpTF_Map, null, null, tmpException_Map, Relation.TYPE));
		
		
		tmpTF_Map = new HashMap<Object, Integer>();
		tmpException_Map = new HashMap<Object, Integer>();
		// Event start dates follow the relation scheme, with the type column choosing 34, 54 or
		// 203. Event is the last kind to register id 0, so it owns field 0 in fieldToCTypeMap.
		tmpTF_Map.put(Event.START_DATE, 0);
		tmpException_Map.put(Event.TYPE_BIRTHDAY, 34);
		tmpException_Map.put(Event.TYPE_ANNIVERSARY, 54);
		tmpException_Map.put(Event.TYPE_OTHER, 203);

		mimeToCTypesMap.put(Event.CONTENT_ITEM_TYPE, 
				new ContentTypeMap(Event.CONTENT_ITEM_TYPE, tmpTF_Map, null, null, tmpException_Map, Event.TYPE));

		tmpTF_Map = new HashMap<Object, Integer>();
		tmpTF_Map.put(Website.URL, 5);
		mimeToCTypesMap.put(Website.CONTENT_ITEM_TYPE, 
				new ContentTypeMap(Website.CONTENT_ITEM_TYPE, tmpTF_Map));
		
		// isIden is inherited and decides once, at class load, whether the Iden kind is
		// registered.
		if(isIden){
			tmpTF_Map = new HashMap<Object, Integer>();
			tmpAF_Map = new HashMap<Object, Integer>();
			tmpTF_Map.put(Iden.NUMBER, 7);
			tmpAF_Map.put(Iden.TYPE_PTT1, 0);
			tmpAF_Map.put(Iden.TYPE_PTT2, 8);
			mimeToCTypesMap.put(Iden.CONTENT_ITEM_TYPE, 
					new ContentTypeMap(Iden.CONTENT_ITEM_TYPE, tmpTF_Map, tmpAF_Map,Iden.TYPE));
		}

		tmpTF_Map = new HashMap<Object, Integer>();
		// Field id 99 for the photo blob column is also the id fillVItemContactBody passes to
		// moveToLast.
		tmpTF_Map.put(Photo.PHOTO,99);
		mimeToCTypesMap.put(Photo.CONTENT_ITEM_TYPE, 
				new ContentTypeMap(Photo.CONTENT_ITEM_TYPE, tmpTF_Map));
	}
	
	/**
	 * True when aDescType equals the type of a static-named PHONE record in
	 * IConfig.accountDescriptionArray (two null types also count as equal), or the type of any
	 * not-supported record; only the type is compared. On restore, processContactVItem maps a true
	 * result to the phone account.
	 */
	public boolean isAccountDescriptionPhoneType(String aDescName, String aDescType){

		IConfig Conf = GProp.platformConfig;
		//find whether this is primary account description type
		for (IConfig.AccountDescriptionRecord ad : IConfig.accountDescriptionArray){
			if (ad == null)
				continue;
			if (ad.descType.isStaticName && ad.descType == IConfig.AccountDescriptionType.PHONE){
				if ( ((ad.type != null) && ad.type.equals(aDescType)) ||
						(ad.type == aDescType)  )
					return true;
			}
		}
		
		//find whether this account description record is in the NOT supported AD array		
		if (notSupportedADset == null)
			notSupportedADset = GProp.platformConfig.getAccountNotSupportedDescriptionSet();

		// Not-supported account types are treated like the phone type here, so restore places such
		// contacts in the phone account.
		if (notSupportedADset.size() > 0){
			for (IConfig.AccountDescriptionRecord ad : notSupportedADset){
				if ( (ad.type != null) && ad.type.equals(aDescType) ){
					return true;
				}
			}
		}
		
		//this account description is not predefined/supported
		return false;
	}
	
	/**
	 * Only account name (202) and type (201) are checked. A rejected value is replaced by the
	 * phone account's name or type, and the value of any other field passes through unchanged.
	 */
	private static String getValidAccountDescription(int field, String theAccountDescription){
		if(field == 202 || field == 201 ){
			if(isAccountDescriptionValid(field, theAccountDescription))
				return theAccountDescription;
			if(field == 202)
				return phoneAccountDescription.name;
			return phoneAccountDescription.type;
		}
		return theAccountDescription;
	}
	
	/**
	 * Null values and other fields are accepted. Otherwise three rules apply in order: with
	 * phone-only backup, name and type must equal the phone account's; with known-types-only, the
	 * value must match a supported record's name or type; otherwise it must not match any
	 * not-supported record. Name and type are checked separately, so a name may match one record
	 * and the type another.
	 */
	private static boolean isAccountDescriptionValid(int field, String theAccountDescription){
		if (notSupportedADset == null)
			notSupportedADset = GProp.platformConfig.getAccountNotSupportedDescriptionSet();
		if (supportedADset == null)
			supportedADset = GProp.platformConfig.getAccountSupportedDescriptionSet(GProp.isToBackupOnlyPhoneContactsTypes);
		
		if( (field != 202 && field != 201) || theAccountDescription == null)
			return true;

		if (GProp.isToBackupOnlyPhoneContactsTypes){
			if( (202 == field ) ){
				if(!theAccountDescription.equals(phoneAccountDescription.name))
					return false;
			}
			if( (201 == field ) ){
				if(!theAccountDescription.equals(phoneAccountDescription.type))
					return false;
			}
		}
		if (GProp.isToIncludeOnlyKnownContactTypes){
			for(IConfig.AccountDescriptionRecord ad : supportedADset){
				if( (202 == field ) && theAccountDescription.equals(ad.name))
					return true;
				if( (201 == field ) &&	theAccountDescription.equals(ad.type))
					return true;
			}
			return false;
		}else{
			for(IConfig.AccountDescriptionRecord ad : notSupportedADset){
				if( (202 == field ) && theAccountDescription.equals(ad.name))
					return false;				
				if( (201 == field ) &&	theAccountDescription.equals(ad.type))
					return false;
			}
		}

		return true;
	}

	/**
	 * Appends an exclusion of the owner contact's contact_id to the filter in sb. The lookup query
	 * reuses the filter built so far and reads only the first matching row. With no configured
	 * owner mime type, no match, or any failure, sb stays as it was.
	 */
	private void appendOwnerContactID(final ContentResolver cResolver,
									  final StringBuilder sb) {
		String ownerType = GProp.platformConfig.getPhoneContactOwnerMimeType();
		if(ownerType == null || ownerType.length() <= 0)
			return;
		Cursor c = null;
		try {
			c = cResolver.query(RawContactsEntity.CONTENT_URI, 
					new String[]{RawContacts.CONTACT_ID},
					"deleted = 0" + sb.toString() +" AND mimetype like '" + ownerType + "'",
					null,
					"_id ASC");
			
			if(c != null && c.moveToFirst()){
				String contactId = c.getString(0).trim();
				if(contactId != null && contactId.length() > 0){
					sb.append(" AND ").append(RawContacts.CONTACT_ID).append(" <> ").append(contactId);
				}
			}
		} catch (Exception ex) {
			// the owner contact is then left in the selection
		}
		finally
		{
			if(c != null){
				try{
					c.close();
				}catch(Exception ex){}
			}
		}	
	}

	/**
	 * Returns raw-contact and entity cursors filtered by the same clause and both ordered by _id,
	 * which fillVItemContactBody needs in order to walk them together.
	 */
	@Override
	public Cursor[] getContactCursors(ContentResolver cResolver) {
		Cursor cursors[] = new Cursor[2];

		if(whereRestricted == null){
			HashSet<String> ignoredTypes = GProp.mIgnoredAccountsTypes != null ?
					new HashSet<String>(GProp.mIgnoredAccountsTypes) : new HashSet<String>();
			StringBuilder sb = new StringBuilder();
			// With one supported record of name A and type T, the clause reads " AND
			// ((account_name = 'A' AND account_type = 'T'))". Each further record adds " OR (...)"
			// before the final closing parenthesis. A null name or type becomes IS NULL, and an
			// empty supported set adds nothing.
			if (GProp.isToIncludeOnlyKnownContactTypes || GProp.isToBackupOnlyPhoneContactsTypes){
				boolean is1stCond = true;

				//prepare WHERE clause using the set of included account descriptions
				for(IConfig.AccountDescriptionRecord ad: GProp.platformConfig.getAccountSupportedDescriptionSet(GProp.isToBackupOnlyPhoneContactsTypes)){
					if(is1stCond)
						sb.append(" AND ((");
					else
						sb.append(" OR (");

					sb.append(RawContacts.ACCOUNT_NAME);
					if (ad.name != null){
						sb.append(" = '").append(ad.name).append("'");
					} else {
						sb.append(" IS NULL");
					}

					sb.append(" AND ").append(RawContacts.ACCOUNT_TYPE);
					if (ad.type != null){
						sb.append(" = '").append(ad.type).append("')");
					} else {
						sb.append(" IS NULL)");
					}
					is1stCond = false;
				}
				if (!is1stCond)
					sb.append(")");
			} else {
				//prepare WHERE clause using the set of NOT supported account descriptions
				for(IConfig.AccountDescriptionRecord ad: GProp.platformConfig.getAccountNotSupportedDescriptionSet()) {
					sb.append(" AND ").append(RawContacts.ACCOUNT_NAME)
							.append(" <> '").append(ad.name).append("'")
							.append(" AND ").append(RawContacts.ACCOUNT_TYPE)
							.append(" <> '").append(ad.type).append("'");
					ignoredTypes.remove(ad.type); // do not duplicate restriction
				}
			}

			/* 1. exclude the ignored account types */
			for(String type : ignoredTypes){
				sb.append(" AND ").append(RawContacts.ACCOUNT_TYPE).append(" <> '")
				.append(type).append("'");
			}

			// Must follow the account and ignored-type conditions, because the owner lookup runs
			// under them.
			appendOwnerContactID(cResolver, sb);

			whereRestricted = sb.toString();
			/* 2. if to use LOCAL ONLY descriptions (accounts) then select also contacts without account type
			 */
			if ( ( whereRestricted.length() > 0) && GProp.platformConfig.isToUseLocalNullAccountType() ){
				// For example, " AND x" becomes " AND (account_type IS NULL OR ( account_type IS
				// NOT NULL AND x))". This wrap happens only when the filter is non-empty.
				whereRestricted = " AND (" + RawContacts.ACCOUNT_TYPE + " IS NULL OR ( " + RawContacts.ACCOUNT_TYPE + " IS NOT NULL" + whereRestricted + "))";
			}
		}
		// Both queries start with the deleted check and append the same cached suffix, so they
		// select the same raw contacts.
		cursors[0] = cResolver.query(RawContacts.CONTENT_URI, 
									null, 
									RawContacts.DELETED + "= 0" + whereRestricted,
									null,
									"_id ASC");
		
		cursors[1] = cResolver.query(android.provider.ContactsContract.RawContactsEntity.CONTENT_URI,
				null, 
				RawContacts.DELETED + " = 0" + whereRestricted,
				null,
				"_id ASC");

		return cursors;
	}

	/**
	 * Fetches the raw contacts and entity rows of one aggregate contact_id, with no sort order. On
	 * failure an empty array is returned, so callers must check its length before indexing.
	 */
	@Override
	public Cursor[] getContactCursor(final ContentResolver cResolver, final long aContactId) {
		Cursor[] cursors = new Cursor[2];
        try{
            cursors[0] = cResolver.query(RawContacts.CONTENT_URI,
                    null,
                    RawContacts.CONTACT_ID + " = " + aContactId,
                    null,
                    null);

            cursors[1] = cResolver.query(android.provider.ContactsContract.RawContactsEntity.CONTENT_URI,
                    null,
                    RawContactsEntity.CONTACT_ID + " = " + aContactId,
                    null,
                    null);
        }catch(Exception ex){
            BackupLog.log(Level.SEVERE, "Unable to acquire cursors for contact id " + aContactId, ex);
            return new Cursor[0];
        }
		return cursors;
	}

	@Override
	protected boolean processContactVItem(final ContentResolver cResolver, final VItem vItem) throws VItemException {

		ArrayList<ContentProviderOperation> ops;
		ContentProviderOperation.Builder builder;

		// Delete removes the raw contact by local id and reports whether any row was deleted; no
		// batch is built.
		if (vItem.getActionType() == DBconstans.ActionType.Delete) {
			int result = cResolver.delete (
					Uri.withAppendedPath(RawContacts.CONTENT_URI, Long.toString(vItem
							.getLocalID())), null, null);
			if (result == 0)
				return false;
			else
				return true;
		}

		String accountName = null;
		String accountType = null;
		
		ops = new ArrayList<ContentProviderOperation>();
		
		// Update keeps group memberships and the photo row and deletes every other data row; those
		// rows are then re-inserted from the VItem. If the filtered delete throws, all data rows
		// of the raw contact are deleted instead.
		if (vItem.getActionType() == DBconstans.ActionType.Update) {
			String uid = Long.toString(vItem.getLocalID());

				//Delete all entries except group membership and photo
				String selCond = "raw_contact_id = " + uid;
				try{
					cResolver.delete(Data.CONTENT_URI, selCond + " AND (" + Data.MIMETYPE + " IS NULL" +
							" OR (" + Data.MIMETYPE + " <> '" + GroupMembership.CONTENT_ITEM_TYPE +"'" +
									" AND " + Data.MIMETYPE + " <> '" + Photo.CONTENT_ITEM_TYPE +"'))", null);
				}
				catch (Exception ex){
					cResolver.delete(Data.CONTENT_URI, selCond, null);
				}

			// For updates the raw-contact builder is an update selected by _id. It reaches the
			// batch only if a ringtone record adds a value to it.
			builder = ContentProviderOperation
					.newUpdate(RawContacts.CONTENT_URI)
					.withSelection(BaseColumns._ID + "=?",
							new String[] { Long.toString(vItem.getLocalID()) });
		} else {
			// For inserts it becomes operation 0 of the batch, which the data rows back-reference
			// for their raw_contact_id.
			builder = ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI);
		}

		boolean isExtraInsert = false;
		Contact vItemVContact = (Contact) vItem.getBodyToken();
		// Sorted with mask 2047, the same 0x7ff that the postal code below uses to compare one
		// record's type bits with the next record's.
		Collections.sort(vItemVContact,
				typeMaskSorter(2047, false));
		ContentTypeMap cMap = null;
		for (int pos = 0; pos < vItemVContact.size(); pos++) {
			try {
				VRecord vRecord = validateVRecord(vItemVContact.get(pos),false);
				Field_3 field;
				Attribute_3 attr;
				BaseValue value;
				try{
					field = (Field_3) vRecord.getField();
					attr = (Attribute_3) vRecord.getAttribute();
					value = (BaseValue) vRecord.getValue();
				}catch(ClassCastException ex){
					throw new VItemException("Unable to cast suitable IToken (IField, IAttribute or IValue) for Contact VRecord fields", ex);
				}
				// Account name and type are collected here and applied after the loop; they never
				// become data rows.
				if (field.getField() == 202 || field.getField() == 201 ){
					if (field.getField() == 202)
						accountName = value.getToken();
					if (field.getField() == 201)
						accountType = value.getToken();
					continue;
				}
				// An unregistered field id leaves cMap null, so the next line throws and the catch
				// logs it and skips the record.
				cMap = fieldToCTypeMap.get(field.getField());
				
				ContentProviderOperation.Builder tBuilder;
				// A new data row starts when the kind has no builder yet, when it has a single
				// column (so each phone number, for example, gets its own row), or when the
				// previous postal record closed its group. Otherwise the value goes into the
				// kind's last builder, which is how the five name parts share one row.
				if (cMap.cBuilderList == null || cMap.tfMapping.size() == 1 || isExtraInsert) {
					//One should add mimetype BEFORE every contact info is added. First in the order - should be CONTENT_ITEM_TYPE
					if(cMap.cBuilderList == null)
						cMap.cBuilderList = new Vector<ContentProviderOperation.Builder>();
					
					if (cMap != rawContactDataTMap) {
						// The update path did not delete the photo row, so an existing photo row
						// is updated in place. New contacts, and contacts without a photo, get an
						// insert.
						if (Photo.CONTENT_ITEM_TYPE.equalsIgnoreCase(cMap.mimeType)){
							if(vItem.getActionType() == DBconstans.ActionType.Insert || !isContactHasPhoto(vItem.getLocalID())){
								tBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
							}else{
								tBuilder = ContentProviderOperation
								.newUpdate(Data.CONTENT_URI)
								.withSelection("raw_contact_id=? AND mimetype=?", new String[]{
										Long.toString(vItem.getLocalID()), cMap.mimeType});
							} 
						}else
							tBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
						
						tBuilder.withValue(Data.MIMETYPE, cMap.mimeType);
					} else
						tBuilder = builder;
					cMap.cBuilderList.add(tBuilder);
					isExtraInsert = false;
				} else
					tBuilder = cMap.cBuilderList.lastElement();
				// builder is a type-method builder for Contact info
				if (cMap.inverseExceptionMap != null && cMap.exceptionColumnName != null){
					tBuilder.withValue(cMap.exceptionColumnName, cMap.inverseExceptionMap.get(field.getField()));
					if((String) cMap.inverseTfMapping.get(0) != null)
						tBuilder.withValue((String) cMap.inverseTfMapping.get(0), ValidateValueData(value.getToken()));
				} else if (cMap.inverseExceptionMap == null) {
					String valueType = (String) cMap.inverseTfMapping.get(field.getField());
					if(valueType != null){
						// Photo values are Base64_Custom text decoded back into the blob, and the
						// restored row is marked super primary.
						if (cMap.mimeType.equals(Photo.CONTENT_ITEM_TYPE)){
							tBuilder.withValue(StructuredPostal.IS_SUPER_PRIMARY, 1);
							tBuilder.withValue(Photo.PHOTO, Base64_Custom.decode(value.getToken().toCharArray()));
						}
						else
							tBuilder.withValue(valueType, ValidateValueData(value.getToken()));
					}
				}

				// For postal addresses the attribute splits into the column bit above 0x7ff and
				// the address type below it, so attribute 32769 writes the value to CITY and
				// TYPE_HOME to the type column. If the next record's low bits differ, or this is
				// the last record, isExtraInsert makes the next record open a new data row,
				// whatever its kind.
				if (cMap.inverseExceptionMap != null && cMap.exceptionColumnName == null){
					int typeField = attr.getAttribute() & (~0x7ff);
					int attMask = attr.getAttribute() & 0x7ff;
					if((String) cMap.inverseExceptionMap.get(typeField) != null){
						tBuilder.withValue((String) cMap.inverseExceptionMap.get(typeField), ValidateValueData(value.getToken()));
						tBuilder.withValue(cMap.attColumnName, cMap.inverseAfMapping.get(attMask));
					}
					// a record with other attributes than the next one starts a new data row
					int nextAttr = 0;
					if(pos < (vItemVContact.size() - 1)){
						nextAttr = ((Attribute_3)vItemVContact.get(pos + 1).getAttribute()).getAttribute();
						nextAttr &= 0x7ff;
					}else nextAttr = -1;
					if (nextAttr != attMask)
						isExtraInsert = true;
				} else {
					// Writes the type whose attribute equals this record's full attribute; for a
					// phone, 32 gives TYPE_MOBILE. An attribute with no entry writes null.
					if (cMap.attColumnName != null){
						tBuilder.withValue(cMap.attColumnName, cMap.inverseAfMapping.get(attr.getAttribute()));
					}
				}
			} catch (Exception ex) {
				// A failing record is logged and skipped, and the rest of the item is still
				// written.
				BackupLog.log(Level.SEVERE, cMap != null ? ("Error adding  " + cMap.mimeType) : "", ex);
			}

		}
		try {
			IConfig.AccountDescriptionRecord ad = null;
			// A phone-type or not-supported account, or no account at all, maps to the phone
			// account. A known account is looked up, and the config's null record is replaced by
			// an NDEF record carrying the given name and type. An unknown account also becomes
			// such an NDEF record.
			if(accountType != null || accountName != null){
				if (!isAccountDescriptionPhoneType(accountName, accountType)){
					if(GProp.platformConfig.getAccountDescriptionIndex(accountName, accountType) > -1){
						ad = GProp.platformConfig.getAccountDescription(accountName, accountType);
						if ( GProp.platformConfig.getAccountNullRecord().equals(ad))
							ad = new IConfig.AccountDescriptionRecord(accountName, accountType, IConfig.AccountDescriptionType.NDEF);
					}
				}else
					ad = GProp.platformConfig.getAccountDescription(IConfig.AccountDescriptionType.PHONE);
			}else
				ad = GProp.platformConfig.getAccountDescription(IConfig.AccountDescriptionType.PHONE);
			if (ad == null)
				ad = new IConfig.AccountDescriptionRecord(accountName, accountType, IConfig.AccountDescriptionType.NDEF);
		
			//Add raw contact to differentiate from new contact add operation
			if (vItem.getActionType() != DBconstans.ActionType.Update) {
				// Account and aggregation mode are set only when a raw contact is inserted; an
				// update leaves its account as it was.
				try{
					builder.withValue(RawContacts.ACCOUNT_TYPE, ad.type)
							.withValue(RawContacts.ACCOUNT_NAME, ad.name)
							.withValue(RawContacts.AGGREGATION_MODE, 2);

					ops.add(builder.build());
				}catch(Exception ex){
					BackupLog.log(Level.INFO, "Unable to update raw contact data " + vItem.getLocalID(), ex);
				}
			} else if (rawContactDataTMap.cBuilderList != null) {
				ops.add(builder.build());
			}
			// Data operations are added kind by kind in the HashMap's iteration order. Each list
			// is cleared afterwards because the lists live in static maps and would otherwise
			// carry into the next item. rawContactDataTMap's list is cleared without being added,
			// since its builder is already in the batch.
			for (String mimeType : mimeToCTypesMap.keySet()){
				ContentTypeMap cMap1 = mimeToCTypesMap.get(mimeType);
				if (cMap1 == rawContactDataTMap)
					cMap1.cBuilderList = null;
				if (cMap1.cBuilderList != null){
					for (ContentProviderOperation.Builder tBuilder : cMap1.cBuilderList) {
						if (vItem.getActionType() == DBconstans.ActionType.Insert)
							tBuilder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
						else
							tBuilder.withValue(Data.RAW_CONTACT_ID, Long.toString(vItem.getLocalID()));
	
						ops.add(tBuilder.build());
					}
					cMap1.cBuilderList = null;
				}
			}
			// For this one platform config class, each restored contact is also added to group row
			// 1.
			if (GProp.platformConfig instanceof Motorola_MB252){
				ContentProviderOperation.Builder tBuilder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				tBuilder.withValue(GroupMembership.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
				tBuilder.withValue(GroupMembership.GROUP_ROW_ID, "1");

				if (vItem.getActionType() == DBconstans.ActionType.Insert)
					tBuilder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
				else
					tBuilder.withValue(Data.RAW_CONTACT_ID, Long.toString(vItem.getLocalID()));

				ops.add(tBuilder.build());
			}
			
			// All operations run as one batch. On insert, result 0 is the raw contact, and its new
			// id becomes the VItem's local id. Any failure is logged and returns false.
			ContentProviderResult[] result = cResolver.
					applyBatch(ContactsContract.AUTHORITY, ops);
			
			if (vItem.getActionType() == DBconstans.ActionType.Insert) {
				vItem.setLocalID(Long.parseLong(result[0].uri.getLastPathSegment()));
			}
		} catch (Exception ex) {
			BackupLog.log(Level.SEVERE, "Error adding  " + vItem, ex);
			return false;
		}
		return true;
	}


	// special methods to adjust contact fields from ALL PHONE TYPE data
	// sources
	private VItem prepareVItemForLocalDB(VItem aVItem) {
		// Currently - only ACCOUNT type and name is adjusted

		if (aVItem.getActionType() == DBconstans.ActionType.Delete)
			return aVItem;

		// Each account name (202) and type (201) record is removed, and the last value of each is
		// kept. pos steps back after each removal so the shifted record is not missed. The pair is
		// resolved through the platform config, with the null record falling back to the phone
		// account, then re-inserted at the front with type (201) ahead of name (202). Delete items
		// pass through untouched.
		String accDescName = null;
		String accDescType = null;

		Contact cBody = (Contact) aVItem.getBodyToken();
		for (int pos = 0; pos < cBody.size(); pos++) {
			if (cBody.get(pos).getField().equals(new Field_3(202))) {
				accDescName = ((BaseValue) cBody.get(pos).getValue()).getToken();
				cBody.remove(pos--);
			}
			else if (cBody.get(pos).getField().equals(new Field_3(201))) {
				accDescType = ((BaseValue) cBody.get(pos).getValue()).getToken();
				cBody.remove(pos--);
			}
		}

		IConfig.AccountDescriptionRecord ad = GProp.platformConfig.getAccountDescription(accDescName, accDescType);
		if(ad == GProp.platformConfig.getAccountNullRecord())
			ad = GProp.platformConfig.getAccountDescription(IConfig.AccountDescriptionType.PHONE);
		
		cBody.insertElementAt(new VRecord(new Field_3(202),
				new Attribute_3(0), new BaseValue(ad.name)),0);
		cBody.insertElementAt(new VRecord(new Field_3(201),
				new Attribute_3(0), new BaseValue(ad.type)),0);

		return aVItem;
	}
			 		
	/**
	 * Any non-zero hasAttendeeData value means the event has attendees. A missing column is logged
	 * and leaves the flag unchanged.
	 */
	@Override
	protected void setAttendeeDataExist(Cursor aCursor, Meeting aVMBody){
		try {
			aVMBody.hasAttendeeData = aCursor.getInt(aCursor.getColumnIndex("hasAttendeeData")) == 0 ? false : true;
		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, DbManagment.class, "fillVItemMeetingBody", "Unable to set Attendee data: [SDK ver: " + DbManagment.sdkLevelApi + "]", e);
		}
	}
	/**
	 * Adds the attendees of eventId from a cursor shared across events. When the same event is
	 * requested again, the cursor first moves back by lastAttendeeCursorIndex rows and the counter
	 * is reset. After that it only moves forward, skipping rows of other events, so attendee rows
	 * must come in the same event order as the calls. Rows of eventId are read until the event
	 * changes or the cursor ends.
	 */
	@Override
	protected void fillAttendeeData(Cursor ac,
			Meeting aVMBody, int eventId) {
		//reset possible changes in cursor and it's internal state
		boolean attendeeDataMovedSuccessfully = (ac != null);
		if (attendeeDataMovedSuccessfully && (eventId == lastEventId)){
			attendeeDataMovedSuccessfully = ac.move(-lastAttendeeCursorIndex);
			if (attendeeDataMovedSuccessfully){
				lastAttendeeCursorIndex = 0;
			}
		}

		//attendee cursor exists
		while (attendeeDataMovedSuccessfully && (ac.getInt(ac.getColumnIndex("event_id")) != eventId)){
			attendeeDataMovedSuccessfully = ac.moveToNext();
		}
		
		while (attendeeDataMovedSuccessfully && (ac.getInt(ac.getColumnIndex("event_id")) == eventId)){
			try{
			// attendeeType 1 maps to REQUIRED and any other value to OPTIONAL, matching the 1 and
			// 2 written by processAttendees. A failing row is logged and reading continues.
			aVMBody.addAttendee(
					ac.getString(ac.getColumnIndex("attendeeEmail")),
					ac.getInt(ac.getColumnIndex("attendeeType")) == 1 ? 
							Meeting.AttendeeFlag.REQUIRED:Meeting.AttendeeFlag.OPTIONAL);
			}catch(Exception ex){
				BackupLog.log(Level.SEVERE, DbManagment.class, "fillVItemMeetingBody", "Unable to set attendee data upon vMeeting\n"+ aVMBody, ex);
			}
			attendeeDataMovedSuccessfully = ac.moveToNext();
			// Counts rows moved past while the previous event id is set and differs from this one,
			// so a repeated call for that event can rewind. lastEventId itself is not changed
			// here.
			if (attendeeDataMovedSuccessfully && (lastEventId != eventId) && (lastEventId != -1)){
				lastAttendeeCursorIndex++;
			}

		}		
		
	}
	@Override
	protected void setAttendeeDataExist(final ContentValues aValues, final Meeting aVMBody){
		aValues.put("hasAttendeeData", Boolean.valueOf(aVMBody.hasAttendees()));	
	}
	/**
	 * Inserts one Attendees row per entry, using the entry key as both name and email; OPTIONAL
	 * becomes type 2 and every other flag type 1. If filling the values fails, the insert still
	 * runs with whatever was set. Any other failure stops the remaining attendees and is rethrown,
	 * wrapped with the SDK level.
	 */
	@Override
	protected void processAttendees(final ContentResolver aCR, final Meeting aVMBody, final int aEventId) throws Exception{
		try {
			ContentValues mvalues = null;
			//add attendees 
			for(Map.Entry attendee : aVMBody.getAttendees()){
				mvalues = new ContentValues(4);
				try{
					mvalues.put("event_id", aEventId);
					mvalues.put("attendeeName", (String) attendee.getKey());
					mvalues.put("attendeeEmail", (String) attendee.getKey());
					int aType = Meeting.AttendeeFlag.OPTIONAL == attendee.getValue() ? 2 : 1;
					mvalues.put("attendeeType", aType);
				}catch(Exception ex){
					BackupLog.log(Level.SEVERE, DbManagment.class, "processVItem_Meeting", "Unable to set attendee " + attendee.getKey() + " of event Id: "
							+ aVMBody,ex);
				}
				aCR.insert(CalendarContract.Attendees.CONTENT_URI, mvalues);
			}
			
		} catch (Exception e) {
			throw new Exception("Unable to set Attendee data: [SDK ver: " + DbManagment.sdkLevelApi + "]", e);
		}
		
	}
	
	/**
	 * Turns the photo blob into Base64_Custom thumbnail text, or returns null when the column is
	 * absent, the blob is null, or decoding or compressing fails. The image bounds are decoded
	 * first. The ratio is the integer quotient of the longer side by 300: 1200x900 gives 4 and a
	 * 300x225 result, while 500x400 gives 1 and no scaling. Unscaled images are re-encoded as JPEG
	 * at quality 60 only when the blob is at least 15360 bytes; smaller ones are copied as they
	 * are.
	 */
	public static String composeThumbNailString(Cursor contactDataCursor){
		try{
			int ph = contactDataCursor.getColumnIndex(Data.DATA15);
			if(ph ==  -1)
				return null;
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			byte[] data = contactDataCursor.getBlob(contactDataCursor.getColumnIndex(Data.DATA15));
			if (data == null)
				return null;
		    
			options.inJustDecodeBounds = true;
		    BitmapFactory.decodeByteArray(data , 0, data.length,options);
		    Bitmap bitmapPhoto = null;		    
		    float ratio;
		    boolean isThumbNailCalculated = false;
		    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		    ratio = Math.max(options.outWidth, options.outHeight)/ 300;
		    if(ratio> 1|| data.length >= 15360)
		    {
		    	isThumbNailCalculated = true;
			    bitmapPhoto = BitmapFactory.decodeByteArray(data , 0, data.length);
				if(ratio> 1)
				{
				    bitmapPhoto = Bitmap.createScaledBitmap(bitmapPhoto, (int)(bitmapPhoto.getWidth()/ratio), (int)(bitmapPhoto.getHeight()/ratio), true);
				}
		    }else{
		    	out.write(data,0,data.length);
		    }
		    if(isThumbNailCalculated && !bitmapPhoto.compress(Bitmap.CompressFormat.JPEG, 60, out))
		    	throw new Exception("Unable to compress contact thumbnail");
			// The capacity is a sizing hint of about 1.375 times the input size; 8000 bytes gives
			// 8000 + 2000 + 1000 = 11000.
			ByteArrayOutputStream result = new ByteArrayOutputStream(out.size() +(out.size()>>>2)+(out.size()>>>3));
		    Base64_Custom.encode(out.toByteArray(), result);
		    return result.toString();
		}catch(Exception ex){
			BackupLog.log(Level.SEVERE, "Thumbnail composition failed", ex);
		}
		return null;
	}
	
	/**
	 * Hashes the raw photo blob with CRC32 and folds the result with VItem.foldHash, so the same
	 * image gives the same value without the picture being stored. Returns null when the column is
	 * absent, the blob is null, or hashing fails.
	 */
	private String calcThumbnailHash(Cursor contactDataCursor){
		try{
			int ph = contactDataCursor.getColumnIndex(Data.DATA15);
			if(ph ==  -1)
				return null;
			byte[] data = contactDataCursor.getBlob(contactDataCursor.getColumnIndex(Data.DATA15));
			if (data == null)
				return null;
			return VItem.foldHash(Utils.calcCRC32(data));
		}catch(Exception ex){
			BackupLog.log(Level.SEVERE, "Calculating Thumbnail hash failed", ex);
		}
		return null;
	}

	/**
	 * No calendar ids are excluded here; callers get null rather than an empty list.
	 */
	@Override
	protected ArrayList<String> getUnSupportedCalendarIds() {
			return null;
	}

}
