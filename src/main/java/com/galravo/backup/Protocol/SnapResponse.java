/*
 * Parses a server reply made of a response element holding status, statusmsg and other child
 * elements. Subclasses choose which extra tags they handle and build the resulting item. Status 0
 * means success, while a missing status element or any parsing exception leaves it at 1. Parsing
 * and getResponseObject run inside this constructor, before a subclass's field initializers run.
 * Subclass fields that have initializers are therefore reassigned after parsing has stored into
 * them.
 */
package com.galravo.backup.Protocol;

import com.galravo.backup.utils.Utils;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class SnapResponse<E> {
	
	final private String TAG_RESPONSE="response", TAG_STATUS="status", TAG_STATUSMSG="statusmsg";

	int 	status = 1;
	String  statusMsg = "";		
	E		object = null;
	
	protected SnapResponse(String xmlToParse) {
		// 0 means success. Failure is assumed until a status element reports otherwise.
		status = 1;
		boolean responseTag = false;
		try{
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xmlToParse));
			int eventType = parser.getEventType();
			parsing:
			while (eventType!=XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case (XmlPullParser.START_TAG):
						// Elements before the response element are ignored, and status and
						// statusmsg take precedence over the subclass's acceptable tags.
						if(parser.getName().equals(TAG_RESPONSE))
							responseTag  = true;
						else if(responseTag)
							if(parser.getName().equals(TAG_STATUS)){
								status = Utils.toInt(parser.nextText(), 1);
							}
							else if(parser.getName().equals(TAG_STATUSMSG)){
								statusMsg = parser.nextText();
							}
							else if(isAcceptableTag(parser.getName())){
								parseNext(parser);
							}
						break;
					case (XmlPullParser.END_TAG):
						// parsing stops at the end of the response element
						if(parser.getName().equals(TAG_RESPONSE))
							break parsing;
						break;
				}
				eventType = parser.next();
			}
		}catch (Exception ex){
			// Data already read, including statusMsg, is kept; only the status is forced to
			// failure.
			status = 1;	
		}
		// Runs even after a parse failure, so subclasses must cope with incomplete data here.
		object = getResponseObject();
	}

	public boolean isSuccess(){
		return status == 0;
	}
	
	public String getStatusMsg(){
		return statusMsg;
	}
		
	public E getRespondedItem(){
		return object;
	}
	protected abstract boolean isAcceptableTag(String tag);
	protected abstract void parseNext(XmlPullParser parser) throws Exception;
	protected abstract E getResponseObject() ;
}
