/*
 * Models one entry of a snapshot listing, which is a root, a folder or a file, read from an item
 * element by an XmlPullParser. The constructor calls parse, which requires the parser to sit on
 * the item start tag. parse takes size, type and subtype from that tag's attributes, then reads
 * the known child elements until the item end tag and steps over unknown children with next. A bad
 * date or status number is logged and the default is kept, while a bad size or type attribute
 * throws out of the constructor. Selection, size and both statuses can be changed afterwards, and
 * getLocalFile checks the recorded client path against the disk.
 */
package com.galravo.backup.AppData.SnapShot;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.Protocol.SnapShot.ServerOperationStatus;
import com.galravo.backup.utils.Base64_Custom;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/***
 * Snapshot item class
 * public attributes: Type
 */
public class SnapItem implements IXmlPullParserExtender, Serializable
{
	public enum Type
	{
		ROOT,		// cloud root folder
		FOLDER,		// folder
		FILE;		// file
	}

	public static final String TAG_ITEM = "item";
	public static final String TAG_ID = "id";
	public static final String TAG_NAME = "name";
	public static final String TAG_LAST_MODIFIED = "lastmod";
	public static final String TAG_MIME_TYPE = "mimetype";
	public static final String TAG_ICON = "iconResourceID";
	public static final String TAG_THUMBNAIL_STATUS = "thumbnail";
	public static final String TAG_TRANSCODING_STATUS = "transcode";
	public static final String TAG_FILE_PATH = "clientpath";

	public static final String ATTR_ITEM_TYPE = "type";
	public static final String ATTR_ITEM_SUB_TYPE = "subtype";
	public static final String ATTR_ITEM_SIZE = "size";

	/**
	 * Shared static formatter for lastmod text: fourteen digits, year through second, with no
	 * separators.
	 */
	public static SimpleDateFormat ItemDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Becomes true once the item start tag is seen, so child tags are matched only after the
	 * item's attributes have been read.
	 */
	private boolean isInsideItem = false;

	private Type mType = null;
	private DBconstans.ContentType mContentType = null;
	private long mSize = 0;
	private String mName = null;
	private String mID = null;
	private String mMimeType = null;
	private byte[] mIconData = null;
	private Date mLastModified = null;
	private boolean mIsSelected = false;
	private String mFilePath = null;
	/**
	 * Both statuses default to COMPLETE when their element is absent or cannot be parsed.
	 */
	private ServerOperationStatus mTransCodeStatus = ServerOperationStatus.COMPLETE;
	private ServerOperationStatus mThumbStatus = ServerOperationStatus.COMPLETE;

	public SnapItem(XmlPullParser p) throws IOException, XmlPullParserException
	{
		parse(p);
	}

	public Type getType()
	{
		return mType;
	}

	public long getSize()
	{
		return mSize;
	}

	public void setSize(long size)
	{
		this.mSize = size;
	}

	public String getName()
	{
		return mName;
	}

	public String getID()
	{
		return mID;
	}

	public String getMimeType()
	{
		return mMimeType;
	}

	public byte[] getIcon()
	{
		return mIconData;
	}

	public boolean isSelected()
	{
		return mIsSelected;
	}

	public void setSelected(boolean isSelected)
	{
		this.mIsSelected = isSelected;
	}

	public Date getLastModified()
	{
		return mLastModified;
	}

	public DBconstans.ContentType getContentType()
	{
		return mContentType;
	}

	public String getFilePath()
	{
		// An empty path is treated the same as no path and yields null.
		return mFilePath != null && !"".equals(mFilePath) ? mFilePath : null;
	}

	public File getLocalFile()
	{
		if (getFilePath() == null)
			return null;

		File file = new File(getFilePath());
		// The file is returned only if it exists, is readable and its length equals the item size;
		// for example, a 1000-byte item with a 999-byte local copy yields null.
		if (file.exists() && file.canRead() && file.length() == getSize())
			return file;

		return null;
	}

	public ServerOperationStatus getTransCodeStatus()
	{
		return mTransCodeStatus;
	}

	public ServerOperationStatus getThumbStatus()
	{
		return mThumbStatus;
	}

	public void setTransCodeStatus(ServerOperationStatus status)
	{
		this.mTransCodeStatus = status;
	}

	public void setThumbStatus(ServerOperationStatus status)
	{
		this.mThumbStatus = status;
	}


	@Override
	public void parse(XmlPullParser p) throws XmlPullParserException, IOException
	{
		int eventType = p.getEventType();
		// The parser must already stand on the item start tag, because its attributes carry size,
		// type and subtype.
		if (eventType != XmlPullParser.START_TAG || !TAG_ITEM.equals(p.getName()))
			throw new XmlPullParserException("Event type: " + eventType + " or tag " + p.getName() + " are invalid");

		// The loop ends at the first item end tag, leaving the parser on it for the caller.
		while (eventType != XmlPullParser.END_TAG || !TAG_ITEM.equals(p.getName()))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				if (isInsideItem)
				{
					if (TAG_ID.equals(p.getName()))
					{
						// nextText leaves the parser on this child's END_TAG; continue re-enters
						// the loop with that event, which falls through to next().
						mID = p.nextText();
						eventType = p.getEventType();
						continue;
					} else if (TAG_NAME.equals(p.getName()))
					{
						mName = p.nextText();
						eventType = p.getEventType();
						continue;
					} else if (TAG_LAST_MODIFIED.equals(p.getName()))
					{
						String lastModified = p.nextText();
						try
						{
							this.mLastModified = ItemDateFormat.parse(lastModified);
						} catch (ParseException e)
						{
							// A bad date is only logged, and mLastModified stays null.
							BackupLog.log(Level.WARNING, "Unable to parse item " + mID + " date [" + lastModified + "]", e);
						}
						eventType = p.getEventType();
						continue;
					} else if (TAG_MIME_TYPE.equals(p.getName()))
					{
						mMimeType = p.nextText();
						eventType = p.getEventType();
						continue;
					} else if (TAG_ICON.equals(p.getName()))
					{
						// The icon text is decoded with Base64_Custom into raw bytes.
						mIconData = Base64_Custom.decode(p.nextText().toCharArray());
						eventType = p.getEventType();
						continue;
					} else if (TAG_FILE_PATH.equals(p.getName()))
					{
						mFilePath = p.nextText();
						eventType = p.getEventType();
						continue;
					} else if (TAG_TRANSCODING_STATUS.equals(p.getName()))
					{
						String transcodingStatus = p.nextText();
						try
						{
							// The number is an ordinal into ServerOperationStatus; non-numeric or
							// out-of-range text is logged and the previous value is kept.
							mTransCodeStatus = ServerOperationStatus.values()[(Integer.parseInt(transcodingStatus))];
						} catch (Exception e)
						{
							BackupLog.log(Level.WARNING, "Unable to parse transcode status of: " + transcodingStatus);
						}
						eventType = p.getEventType();
						continue;
					} else if (TAG_THUMBNAIL_STATUS.equals(p.getName()))
					{
						String thumbStatus = p.nextText();
						try
						{
							mThumbStatus = ServerOperationStatus.values()[(Integer.parseInt(thumbStatus))];
						} catch (Exception e)
						{
							BackupLog.log(Level.WARNING, "Unable to parse thumbnail status of: " + thumbStatus);
						}
						eventType = p.getEventType();
						continue;
					}
				}
				// The item tag itself is checked after the child branches, so its attributes are
				// read on the first pass, while isInsideItem is still false.
				if (TAG_ITEM.equals(p.getName()))
				{
					isInsideItem = true;
					for (int i = 0; i < p.getAttributeCount(); i++)
					{
						String attrName = p.getAttributeName(i);
						String attrValue = p.getAttributeValue(i);

						if (ATTR_ITEM_SIZE.equals(attrName))
							mSize = Long.parseLong(attrValue);
						else if (ATTR_ITEM_TYPE.equals(attrName))
							mType = Type.values()[(Integer.parseInt(attrValue))];
						else if (ATTR_ITEM_SUB_TYPE.equals(attrName))
						{
							try
							{
								// The first content type mapped to the subtype number is used; an
								// empty result throws NoSuchElementException, which leaves
								// mContentType null.
								mContentType = DBconstans.ContentType.getItemContents(Integer.parseInt(attrValue)).firstElement();
							} catch (NoSuchElementException e)
							{
								// no content type for this subtype
							}
						}
					}
				}
			} else if (eventType == XmlPullParser.END_TAG && TAG_ITEM.equals(p.getName()))
			{
				isInsideItem = false;
			}
			eventType = p.next();
		}

	}

	@Override
	public String toString()
	{
		// The path comes from getFilePath, so an empty path prints as null.
		return new StringBuilder().append("ID: ").append(getID()).append(" type: ").append(getType()).append(" size: ").append(getSize()).append(" mimeType: ").append(getMimeType()).append(" localPath: ").append(getFilePath()).append(" modified: ").append(getLastModified()).toString();
	}
}
