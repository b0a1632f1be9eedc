/*
 * Parses a server listing of snapshot items and groups them in a sorted TreeMap, keyed by the
 * grouping class chosen at construction. The constructor passes the XML to the inherited
 * parseSnapShotResponse. parse looks only at the current event and moves the parser only through
 * nextText and SnapItem. isInsideItems carries state between calls, so item elements are read only
 * between items tags. Each SnapItem consumes its whole element and is then filed under the single
 * NoGrouping key, or under a month DateGrouping of its last-modified date. DateGrouping keys sort
 * newest first unless they are built ascending.
 */
package com.galravo.backup.AppData.SnapShot;

import com.galravo.backup.AppLogic.GProp;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SnapItems<T extends SnapItems.IGroupSpecs> extends SnapShotResponse
{
	public static final String TAG_ITEMS = "items";
	public static final String TAG_PARENT = "parent";
	public static final String TAG_COUNT = "count";
	public static final String TAG_STREAMING_ENABLED = "streaming";

	private String mParentId = null;
	private int mCount = 0;
	/**
	 * Number of items actually added; getCount compares it with the server's count.
	 */
	private int mCurrentItemCount;
	private boolean mIsStreamingEnabled = true;
	private Class<T> t_class = null;
	/**
	 * Keys are ordered by IGroupSpecs.compareTo, so keys that compare as 0 share one vector.
	 */
	private TreeMap<T, Vector<SnapItem>> mSnapItems = new TreeMap<>();

	boolean isInsideItems = false;

	public SnapItems(Class<T> classNoGrouping, String itemsPropertiesXml)
	{
		super();
		this.t_class = classNoGrouping;
		parseSnapShotResponse(itemsPropertiesXml);
	}

	@Override
	public void parse(XmlPullParser p) throws XmlPullParserException, IOException
	{
		int eventType = p.getEventType();

		if (eventType == XmlPullParser.START_TAG)
		{
			if (TAG_PARENT.equals(p.getName()))
			{
				mParentId = p.nextText();
			} else if (TAG_COUNT.equals(p.getName()))
			{
				mCount = Integer.parseInt(p.nextText());
			} else if (TAG_STREAMING_ENABLED.equals(p.getName()))
			{
				// A value of 0 disables streaming and any other integer enables it; a missing
				// enabled attribute makes parseInt throw NumberFormatException.
				mIsStreamingEnabled = Integer.parseInt(p.getAttributeValue(null, "enabled")) != 0;
			} else if (isInsideItems && SnapItem.TAG_ITEM.equals(p.getName()))
			{
				SnapItem item = new SnapItem(p);
				// The class object itself is compared, so only NoGrouping and DateGrouping are
				// accepted; any other subclass throws at the first item.
				if (t_class == NoGrouping.class)
				{
					if (!mSnapItems.containsKey(NoGrouping.getInstance()))
						((TreeMap) mSnapItems).put(NoGrouping.getInstance(), new Vector<SnapItem>());
					if (mSnapItems.get(NoGrouping.getInstance()).add(item))
						mCurrentItemCount++;
				} else if (t_class == DateGrouping.class)
				{
					Date lastModified = item.getLastModified();
					// An item without a date falls into the month group of new Date(0), which
					// sorts after later-dated groups in the default descending order.
					DateGrouping group = new DateGrouping(DateGrouping.TimeType.MONTH, lastModified != null ? lastModified : new Date(0));
					if (!mSnapItems.containsKey(group))
						((TreeMap) mSnapItems).put(group, new Vector<SnapItem>());
					if (mSnapItems.get(group).add(item))
						mCurrentItemCount++;
				} else
					throw new RuntimeException("Grouping type " + t_class + "is not supported");

			} else if (TAG_ITEMS.equals(p.getName()))
			{
				isInsideItems = true;
			}
		} else if (eventType == XmlPullParser.END_TAG)
		{
			if (TAG_ITEMS.equals(p.getName()))
				isInsideItems = false;
		}
	}

	public TreeMap<T, Vector<SnapItem>> getItems()
	{
		return this.mSnapItems;
	}

	public String getParentId()
	{
		return mParentId;
	}

	public int getCount()
	{
		// Returns 0 when no item was added, otherwise the larger of the added count and the server
		// count; for example, 12 added with a count of 50 gives 50, and 60 added gives 60.
		return mCurrentItemCount == 0 ? 0 : (mCurrentItemCount > mCount ? mCurrentItemCount : mCount);
	}

	public boolean isStreamingEnabled()
	{
		return mIsStreamingEnabled;
	}

	/**
	 * Base for group keys; equals compares hash codes only, so any two keys with the same hashCode
	 * count as equal.
	 */
	public static abstract class IGroupSpecs implements Comparable
	{
		@Override
		public boolean equals(Object o)
		{
			return o.hashCode() == hashCode();
		}

		public abstract String getTitle();

		public abstract int hashCode();
	}

	public static class NoGrouping extends IGroupSpecs
	{
		/**
		 * A single shared key whose compareTo is always 0, so every item lands in one group.
		 */
		private static NoGrouping dummyInstance = new NoGrouping();

		public static NoGrouping getInstance()
		{
			return dummyInstance;
		}

		@Override
		public int compareTo(Object another)
		{
			return 0;
		}

		@Override
		public String getTitle()
		{
			return null;
		}

		@Override
		public int hashCode()
		{
			return 0;
		}
	}

	public static class DateGrouping extends IGroupSpecs
	{
		public enum TimeType
		{
			MINUTE(60 * 1000, "yyyy MMMM dd HH:mm"),
			HOUR(60 * 60 * 1000, "yyyy MMMM dd HH"),
			DAY(24 * 60 * 60 * 1000, "yyyy MMMM dd"),
			WEEK(7 * 24 * 60 * 60 * 1000, "yyyy MMMM 'week' W"),
			WEEK_OF_MONTH(-1, "yyyy MMMM 'week' W"),
			WEEK_OF_YEAR(-1, "yyyy 'week' w"),
			MONTH(-1, "MMMM yyyy"),
			YEAR(-1, "yyyy");

			/**
			 * The fixed period length in milliseconds, used by MINUTE to WEEK for truncation; -1
			 * marks types that are computed from calendar fields instead.
			 */
			public final long remainder;
			public final String datePattern;

			private TimeType(long remainder, String datePattern)
			{
				this.remainder = remainder;
				this.datePattern = datePattern;
			}
		}

		private long mGroupDate = -1;
		private Calendar mSourceCalendarDate = null;
		private TimeType mTimeType = null;
		private boolean mIsAscending = false;


		public DateGrouping(TimeType type, Date date)
		{
			this(type, date, false);
		}

		public DateGrouping(TimeType type, Date date, boolean isAscending)
		{
			this.mIsAscending = isAscending;
			this.mTimeType = type;
			// Both calendars start from a zeroed date; setTime overwrites the source calendar,
			// while d keeps zeroed hour, minute and second fields that the switch leaves unset.
			mSourceCalendarDate = new GregorianCalendar(0, 0, 0, 0, 0, 0);
			mSourceCalendarDate.setTime(date);

			Calendar d = new GregorianCalendar(0, 0, 0, 0, 0, 0);
			switch (mTimeType)
			{
				case MINUTE:
				case HOUR:
				case DAY:
				case WEEK:
					// Truncates epoch milliseconds to a multiple of the period; with DAY
					// (86400000), a time of 90000000 gives 86400000, so the boundaries follow the
					// epoch rather than local midnight.
					mGroupDate = date.getTime() - date.getTime() % type.remainder;
					break;
				case WEEK_OF_MONTH:
					// The field numbers are Calendar constants: 1 YEAR, 2 MONTH and 4
					// WEEK_OF_MONTH.
					d.set(1, mSourceCalendarDate.get(1));
					d.set(2, mSourceCalendarDate.get(2));
					d.set(4, mSourceCalendarDate.get(4));
					mGroupDate = d.getTimeInMillis();
					break;
				case WEEK_OF_YEAR:
					d.set(1, mSourceCalendarDate.get(1));
					d.set(2, mSourceCalendarDate.get(2));
					// Field 3 is Calendar.WEEK_OF_YEAR.
					d.set(3, mSourceCalendarDate.get(3));
					mGroupDate = d.getTimeInMillis();
					break;
				case MONTH:
					d.set(1, mSourceCalendarDate.get(1));
					d.set(2, mSourceCalendarDate.get(2));
					// Field 5 is Calendar.DAY_OF_MONTH, so the key is local midnight on the first
					// of the month.
					d.set(5, 1);
					mGroupDate = d.getTimeInMillis();
					break;
				case YEAR:
					d.set(1, mSourceCalendarDate.get(1));
					d.set(2, 0);
					d.set(5, 1);
					mGroupDate = d.getTimeInMillis();
					break;
			}
		}


		@Override
		public int hashCode()
		{
			// Hashes the decimal text of mGroupDate, so keys with the same group start are equal.
			return Long.toString(mGroupDate).hashCode();
		}

		@Override
		public String getTitle()
		{
			// Formats the group start with the type's pattern in the app's configured language.
			return new SimpleDateFormat(mTimeType.datePattern, new Locale(GProp.appProperties.language.getName())).format(mGroupDate);
		}

		@Override
		public int compareTo(Object another)
		{
			// A key of any other type compares as equal.
			if (!(another instanceof DateGrouping))
				return 0;

			// Descending by default: an earlier group returns 1 and sorts after a later one.
			long res = this.mGroupDate - ((DateGrouping) another).mGroupDate;
			if (res < 0)
				return mIsAscending ? -1 : 1;
			if (res > 0)
				return mIsAscending ? 1 : -1;

			return 0;
		}

	}
}
