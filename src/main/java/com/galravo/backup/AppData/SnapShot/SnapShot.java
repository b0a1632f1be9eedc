/*
 * Describes one backup snapshot, with its id, source type, name and date, read from a snapshot
 * element by an XmlPullParser. The constructor runs parse, which requires the parser to stand on
 * the snapshot start tag. parse takes id, type and date from that tag's attributes, and it keeps
 * the text content as the name until the snapshot end tag. Type maps each ordinal to Android
 * string and drawable resources for display. An id of "0" marks an empty snapshot, and a missing
 * date is reported as epoch 0.
 */
package com.galravo.backup.AppData.SnapShot;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.R;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * <tt>
 * SnapShot contains information about snap shot
 * public attributes:
 * 	 Type of SnapShot	
 * </tt>
 */

public class SnapShot implements IXmlPullParserExtender, Serializable
{
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

	public static final String TAG_SNAPSHOT = "snapshot";

	public static final String ATTR_SNAPSHOT_ID = "id";
	public static final String ATTR_SNAPSHOT_TYPE = "type";
	public static final String ATTR_SNAPSHOT_DATE = "date";


	/**
	 * Declaration order matters because the type attribute is an ordinal: 1 is MOBILE, 5 is PC and
	 * 6 is WEB_UPLOAD, and the reserved slots use the unknown resources.
	 */
	public enum Type
	{
		RESERVED0(R.string.My_Cloud_SnapItem_Type_Unknown, R.string.My_Cloud_SnapItem_Type_Unknown_sub, R.drawable.ico_file, R.string.My_Cloud_SnapItem_Type_Unknown_empty), // reserved 0
		MOBILE(R.string.My_Cloud_SnapItem_Type_MOBILE, R.string.My_Cloud_SnapItem_Type_MOBILE_sub, R.drawable.ico_cloud_mobile, R.string.My_Cloud_SnapItem_Type_MOBILE_empty), // mobile
		RESERVED1(R.string.My_Cloud_SnapItem_Type_Unknown, R.string.My_Cloud_SnapItem_Type_Unknown_sub, R.drawable.ico_file, R.string.My_Cloud_SnapItem_Type_Unknown_empty),// reserved 1
		RESERVED2(R.string.My_Cloud_SnapItem_Type_Unknown, R.string.My_Cloud_SnapItem_Type_Unknown_sub, R.drawable.ico_file, R.string.My_Cloud_SnapItem_Type_Unknown_empty), // reserved 2
		RESERVED3(R.string.My_Cloud_SnapItem_Type_Unknown, R.string.My_Cloud_SnapItem_Type_Unknown_sub, R.drawable.ico_file, R.string.My_Cloud_SnapItem_Type_Unknown_empty),// reserved 3
		PC(R.string.My_Cloud_SnapItem_Type_PC, R.string.My_Cloud_SnapItem_Type_PC_sub, R.drawable.ico_cloud_pc, R.string.My_Cloud_SnapItem_Type_PC_empty), // computer (pc)
		WEB_UPLOAD(R.string.My_Cloud_SnapItem_Type_WEB, R.string.My_Cloud_SnapItem_Type_WEB_sub, R.drawable.ico_cloud_web, R.string.My_Cloud_SnapItem_Type_WEB_empty);// web upload

		public final int resourceTypeId;
        public final int resourceSubTypeId;
		public final int iconResourceId;
		public final int resourceIsEmpty;

		private Type(int resourceTypeId, int resourceSubTypeId, int iconResourceId, int resourceIsEmpty)
		{
			this.resourceTypeId = resourceTypeId;
            this.resourceSubTypeId = resourceSubTypeId;
			this.iconResourceId = iconResourceId;
			this.resourceIsEmpty = resourceIsEmpty;
		}
	}

	private Type mType = null;
	private String mID = null;
	private String mName = null;
	private Date mModificationDate = null;

	public SnapShot(XmlPullParser p) throws IOException, XmlPullParserException
	{
		parse(p);
	}

	public Type getType()
	{
		return mType;
	}

	public String getID()
	{
		return mID;
	}

	public String getName()
	{
		return mName;
	}

	public Date getModificationDate()
	{
		return mModificationDate == null ? new Date(0) : mModificationDate;
	}

	public boolean isEmpty()
	{
		// Only the exact id string "0" counts as empty; a null id does not.
		return "0".equals(mID);
	}

	@Override
	public void parse(XmlPullParser p) throws XmlPullParserException, IOException
	{
		int eventType = p.getEventType();
		if (eventType != XmlPullParser.START_TAG || !TAG_SNAPSHOT.equals(p.getName()))
			throw new XmlPullParserException("Event type: " + eventType + " or tag " + p.getName() + " are invalid");

		while (eventType != XmlPullParser.END_TAG || !TAG_SNAPSHOT.equals(p.getName()))
		{
			// Running out of input before the snapshot end tag throws, so the loop cannot run past
			// the end of the document.
			if (eventType == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("END_DOCUMENT event is invalid on parsing snapshot");
			else if (eventType == XmlPullParser.START_TAG && TAG_SNAPSHOT.equals(p.getName()))
			{
				for (int i = 0; i < p.getAttributeCount(); i++)
				{
					String attrName = p.getAttributeName(i);
					String attrValue = p.getAttributeValue(i);

					if (ATTR_SNAPSHOT_ID.equals(attrName))
						mID = attrValue;
					else if (ATTR_SNAPSHOT_TYPE.equals(attrName))
						mType = Type.values()[(Integer.parseInt(attrValue))];
					else if (ATTR_SNAPSHOT_DATE.equals(attrName))
					{
						try
						{
							mModificationDate = DATE_FORMAT.parse(attrValue);
						} catch (Exception e)
						{
							// A bad date is only logged; mModificationDate stays null, and
							// getModificationDate then returns epoch 0.
							BackupLog.log(Level.WARNING, "Unable to parse date " + attrValue, e);
						}
					}
				}
			} else if (eventType == XmlPullParser.TEXT)
			{
				// Each TEXT event overwrites mName, so the last text event before the end tag
				// wins.
				mName = p.getText();
			}

			eventType = p.next();
		}

	}

	/**
	 * Tells whether snapshots of the given type are cached in snapItems
	 */

	public static boolean isCachedType(Type type)
	{
		// Only PC returns true; null and every other type give false.
		if (type != null)
		{
			switch (type)
			{
				case PC:
					return true;
			}
		}
		return false;
	}

}
