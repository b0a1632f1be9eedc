/*
 * Holds what an XML lastsync element reports: a sync time and, for each content kind, a size and a
 * count. XDeSerialize reads the element's children, turning date into epoch milliseconds and every
 * other child into a ContentInfo keyed by its tag name. getContentInfo then looks entries up by
 * the TypeInfo key strings.
 */
package com.galravo.backup.AppData;

import com.galravo.backup.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

public class LastSyncData
{
  public enum TypeInfo
  {
    CONTACT("contact"),
    EVENT("event"),
    TASK("task"),
    SMS("sms"),
    MMS("mms"),

    EMAIL("email"),
    IMAGE("image"),
    AUDIO("audio"),
    VIDEO("video"),
    DOCUMENT("document"),
    OTHER("other"),
    FOLDER("folder");

    public final String key;

    TypeInfo(final String key)
    {
      this.key = key;
    }
  }

  static class ContentInfo
  {
    private String key = "EMPTY";
    private long   size = 0;
    private int    count = 0;

    public ContentInfo(final String key)
    {
      // A null or empty key keeps the default EMPTY.
      if(key != null && key.length() > 0)
        this.key = key;
    }

    /**
     * Takes size from the size attribute when that attribute is non-empty, and count from the
     * element text with 0 as the fallback. nextText leaves the parser on this element's end tag.
     */
    public static ContentInfo XDeSerialize(final XmlPullParser parser) throws Exception
    {
      final ContentInfo content = new ContentInfo(parser.getName());

      for(int i = 0; i < parser.getAttributeCount(); ++i)
        if(parser.getAttributeName(i).equals("size"))
          if(!parser.getAttributeValue(i).equals(""))
            content.size = Long.valueOf(parser.getAttributeValue(i));

      content.count = Utils.toInt(parser.nextText(),0);
      return content;
    }
    long getSize()
    {
      return  size;
    }
    int getCount()
    {
      return count;
    }
  }

  public static final String XmlTAG = "lastsync";

  private Hashtable<String,ContentInfo> itemsContentInfo = new Hashtable<String,ContentInfo>();
  private long date = -1;

  public LastSyncData() {}

  public static LastSyncData XDeSerialize(final XmlPullParser parser) throws Exception
  {
    // The parser must sit on the lastsync start tag; reading stops at its matching end tag or at
    // the end of the document.
    if(!parser.getName().equals(XmlTAG))
      throw new Exception("Unable to process Xml tag [" + parser.getName() + "] should be " + XmlTAG);
    final LastSyncData lastSyncData = new LastSyncData();
    boolean loop = true;
    int eventType = parser.next();
    while(eventType != XmlPullParser.END_DOCUMENT)
    {
      switch(eventType)
      {
      case XmlPullParser.START_TAG:
        if(parser.getName().equals("date"))
        {
          try
          {
            // The date text uses the yyyyMMddHHmmss pattern in the default time zone, and a parse
            // failure stores -1.
            lastSyncData.date = (new SimpleDateFormat("yyyyMMddHHmmss")).parse(parser.nextText()).getTime();
          }catch(Exception e)
          {
            lastSyncData.date = -1;
          }
        }else
        {
          final ContentInfo content = ContentInfo.XDeSerialize(parser);
          // A repeated tag replaces the earlier entry with the same key.
          lastSyncData.itemsContentInfo.put(content.key, content);
        }
        break;
      case XmlPullParser.END_TAG:
        if(parser.getName().equals(XmlTAG))
          loop = false;
        break;
      }
      if(!loop) break;
      eventType = parser.next();
    }
    return lastSyncData;
  }

  public long getDate()
  {
    return date;
  }

  public ContentInfo getContentInfo(final TypeInfo typeInfo)
  {
    // A missing kind is created empty and stored, so later calls return the same object.
    ContentInfo retObj = itemsContentInfo.get(typeInfo.key);
    if(retObj == null)
    {
        retObj = new ContentInfo(typeInfo.key);
        itemsContentInfo.put(typeInfo.key, retObj);
    }
    return retObj;
  }
}
