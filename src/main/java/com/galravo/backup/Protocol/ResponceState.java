/*
 * Defines the status codes the server reports, each a distinct power of two, so several can be
 * OR-ed into one int and tested with masks. Each constant also holds a message and a URL, which
 * XDeSerialize overwrites from the status element it reads. Enum constants are single shared
 * instances, so those values are whatever the latest parse stored.
 */
package com.galravo.backup.Protocol;

import android.net.Uri;

import com.galravo.backup.AppData.BackupLog;

import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;

public enum ResponceState {
	UNDEFNED(0),
	REGISTRED(1),
	UNREGISTRED(2),
	BLOCKED(4),
	FINAL_ERROR(8),
	TEMP_ERROR(16),
	IS_ABROAD(32),
	IS_FIRST_TRY(64),
	INVALID_LOGIN(128),
	UNSUPPORTED_VERSION(256),
	UPDATE_VERSION(512),
	DISABLE_DISCLAIMER(1024),
	SHOW_AGREEMENT(2048),
	UPDATE_PID(4096),
	USER_NOT_FOUND(8192),
	CHANGED_MSISDN(16384),
	INVALID_PID(32768),
	INTRUDER_LOCKOUT(65536);
	
	// The encoding is done using this values. 
	// When we need to combine these values, 
	// the same value shouldn't be used more then once
	public final int bitWise; 	
	
	/**
	 * Mutable data on each constant, seen by every code path that holds the constant.
	 */
	private String 
		url = null,
		message = null;

	public static final String XmlTAG="status";
	
	
	private ResponceState(int i) {
		bitWise = i;	
	}
	
	/**
	 * Null or empty input is ignored and the old URL kept; if Uri.parse throws, a fixed
	 * placeholder URL is stored instead.
	 */
	public void setURL(String u) {
		if(u!=null && !u.equals("")){
			try{ 
				Uri.parse(u);
			}catch(Exception e){
				u = "http://www.invalid.url/";
			}
			url = u;
		}
	}
	public String getURL() {
		return url;
	}
	
	public String getMessage(){
		return getMessage(null);
	}
	/**
	 * Returns Default when the message is null or empty.
	 */
	public String getMessage(String Default){
		if(message!=null && !"".equals(message))
			return message;
		else return Default;
	}
	public void setMessage(String s) {
		message=s;
	}
	
	/**
	 * Matches only one exact value. A combined id such as 3 (REGISTRED|UNREGISTRED) matches
	 * nothing, is logged and yields UNDEFNED.
	 */
	public static ResponceState getStatusByID(int id){
		for (ResponceState s : values()) 
			if (s.bitWise == id)
				return s;
		BackupLog.log(Level.SEVERE, "Received unknown status identifier [" + id + "], returning as " + UNDEFNED);
		return ResponceState.UNDEFNED;
	}
	/**
	 * Requires the parser to sit on a status start tag with a numeric id attribute, otherwise it
	 * throws. Message and URL are cleared first. Child message and url elements are then read
	 * until a tag named status (its end tag) or the document end is reached.
	 */
	public static ResponceState XDeSerialize(XmlPullParser parser)	throws Exception {
		ResponceState status;
		if(parser.getEventType()!=XmlPullParser.START_TAG || !parser.getName().equals(XmlTAG)){
			throw new Exception("Unable to process Xml tag [" + parser.getName() + "] should be " + XmlTAG);
		}
		status = getStatusByID(Integer.parseInt(parser.getAttributeValue(null, "id")));
		status.url = null;
		status.setMessage(null);
		int element;
		do{

			if((element = parser.nextTag()) == XmlPullParser.START_TAG){
				if(parser.getName().equals("message")){
					String m  = parser.nextText();
					if(m!=null && !m.equals(""))
						status.setMessage(m);
					else status.setMessage(null);
				}
				else if(parser.getName().equals("url")) {
					String m = parser.nextText();
					if(m!=null && !m.equals(""))
						status.setURL(m);
					else 
						status.url = null;
				}
			}
		} while (element != XmlPullParser.END_DOCUMENT && !XmlTAG.equals(parser.getName()));
		return status;			
	}	
}
