/*
 * Holds the server's reply about a single item of a snapshot: whether the item exists, and its
 * thumbnail and transcode statuses. parseItem passes the reply text to the inherited
 * parseSnapShotResponse. parse reads fields only when the parser stands on an item tag, and it
 * stops at the first item end tag. The status getters report FAILED while the item status is
 * nonzero. getStatus reports FAILED until a parse pass has finished without an exception.
 */
package com.galravo.backup.AppData.SnapShot;

import com.galravo.backup.Protocol.SnapShot.ServerOperationStatus;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ItemInfo extends SnapShotResponse
{
	private static final String XmlTag = "item";
	private static final String TAG_THUMB_STATUS = "thumbnail";
	private static final String TAG_TRANSCODE_STATUS = "transcode";
	private int mItemStatus = 0;
	private ServerOperationStatus mTranscodeStatus = null;
	private ServerOperationStatus mThumbStatus = null;
	private final String snapShotID, itemID;
	private boolean mFailedToParse = true;

	public ItemInfo(String snapShotID, String itemID)
	{
		super();
		this.snapShotID = snapShotID;
		this.itemID = itemID;
	}

	@Override
	protected void parse(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// Any other element is ignored and mFailedToParse stays true, so getStatus keeps reporting
		// FAILED unless a later call reaches an item tag.
		if (!XmlTag.equals(parser.getName()))
			return;

		try
		{
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.END_TAG && parser.getName().equals(XmlTag))
				{
					break;
				} else if (eventType == XmlPullParser.START_TAG)
				{
					if ("status".equals(parser.getName()))
					{
						mItemStatus = Integer.parseInt(parser.nextText());
					} else if (TAG_THUMB_STATUS.equals(parser.getName()))
					{
						// The number is an ordinal index into ServerOperationStatus; a non-numeric
						// or out-of-range value throws, and the catch below turns that into an
						// IOException.
						mThumbStatus = ServerOperationStatus.values()[(Integer.parseInt(parser.nextText()))];
					} else if (TAG_TRANSCODE_STATUS.equals(parser.getName()))
					{
						mTranscodeStatus = ServerOperationStatus.values()[(Integer.parseInt(parser.nextText()))];
					}
				}
				eventType = parser.next();
			}

			mFailedToParse = false;
		} catch (Exception e)
		{
			// Any failure is rethrown as an IOException carrying only the original message, and
			// mFailedToParse stays true.
			throw new IOException("Unable to parse IntemInfo: " + e.getMessage());
		}
	}

	public String getSnapShotID()
	{
		return snapShotID;
	}

	public String getItemID()
	{
		return itemID;
	}

	public boolean isItemExist()
	{
		// A missing status element leaves the field at 0, so the item then counts as existing.
		return mItemStatus == 0;
	}

	public ServerOperationStatus getTranscodeStatus()
	{
		return isItemExist() ? mTranscodeStatus : ServerOperationStatus.FAILED;
	}

	public ServerOperationStatus getThumbStatus()
	{
		return isItemExist() ? mThumbStatus : ServerOperationStatus.FAILED;
	}

	/**
	 * @param ItemInfo		The response from server on asking for properties of single item
	 */

	public void parseItem(String ItemInfo)
	{
		parseSnapShotResponse(ItemInfo);
	}

	@Override
	public com.galravo.backup.AppData.SnapShot.SnapShotResponse.Status getStatus()
	{
		// A failed or never-reached parse overrides whatever status the base class holds.
		return mFailedToParse ? Status.FAILED : super.getStatus();
	}
}
