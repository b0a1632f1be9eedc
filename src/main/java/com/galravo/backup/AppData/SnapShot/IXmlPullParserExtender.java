/*
 * Contract for types that fill their own fields by reading events from a supplied XmlPullParser.
 */
package com.galravo.backup.AppData.SnapShot;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public interface IXmlPullParserExtender
{
	void parse(XmlPullParser p) throws XmlPullParserException, IOException;
}
