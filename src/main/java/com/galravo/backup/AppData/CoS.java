/*
 * Holds one class of service: id, name, description, media capacity, a highest-tier flag and a bit
 * mask of allowed content types. Objects come from the public constructors or from XDeSerialize,
 * which fills a blank instance from a cos element's attributes and then its text.
 */
package com.galravo.backup.AppData;

import com.galravo.backup.utils.Utils;

import org.xmlpull.v1.XmlPullParser;

public class CoS {

	public static final String XmlTAG = "cos";

	private String id = null;
	private String name = null;
	private String description = "";
	private long mediaMaxCapacity  = 0;
	private boolean isHighestCos = false;
	
	/**
	 * Bit mask of {@link DBconstans.ContentType}s that have right to be supported by
	 * appropriate Content Server.
	 */
	private int itemAvailabilityStates = 0;
	
	private CoS(){
	}
	
	public CoS(String id, String name, int profile){
		super();
		this.id = id;
		this.name = name;
		this.itemAvailabilityStates = profile;
	}
	
	public CoS(String id, String name, int profile, String description) {
		this(id, name, profile);
		this.description = description;
	}
	
	/**
	 * Deserialize this CoS         
	 * @param xpp
	 * @throws Exception
	 */
	public static CoS XDeSerialize(XmlPullParser xpp)  throws Exception {
		// The parser must be positioned on the cos start tag; any other element is rejected before
		// anything is read.
		if (!xpp.getName().equals(CoS.XmlTAG)) {				
			throw new Exception("Unable to process Xml tag [" + xpp.getName() + "] should be " + CoS.XmlTAG);
		}
		CoS cos = new CoS();
		for(int i=0; i<xpp.getAttributeCount(); i++){
			if (xpp.getAttributeName(i).equals("id")) {
				cos.id = xpp.getAttributeValue(i);
			} else if (xpp.getAttributeName(i).equals("name")) {
				cos.name = xpp.getAttributeValue(i);
			} else if (xpp.getAttributeName(i).equals("service_profile")) {
				// For each content type the hex profile is shifted right by that type's shift and
				// masked with the Selected bit; a non-zero result switches on the type's bit, so
				// types are only added, never cleared.
				long profiles = Utils.hexStr2Long(xpp.getAttributeValue(i));
				DBconstans.ContentType[] e = DBconstans.ContentType.values();
				for(DBconstans.ContentType value: e){
					long tEnabled = (profiles >>> value.shifts) & DBconstans.ActionType.Selected.bitWise;
					if(tEnabled != 0){
						int ips = cos.itemAvailabilityStates;
						cos.itemAvailabilityStates = ips | value.bitWise; //Switch on it
					}
				}
			}else if (xpp.getAttributeName(i).equals("capacity")){
				// An empty capacity keeps the default 0, while other non-numeric text makes
				// Long.valueOf throw out of this method.
				if(!xpp.getAttributeValue(i).equals("")){
					cos.mediaMaxCapacity = Long.valueOf(xpp.getAttributeValue(i));
				}	
			}else if (xpp.getAttributeName(i).equals("is_max")){
				// Boolean.valueOf gives true only for "true" in any letter case, and false for
				// every other text.
				cos.isHighestCos = Boolean.valueOf(xpp.getAttributeValue(i));
			}
		}
		// nextText takes the element's text as the description and leaves the parser on the
		// closing cos tag.
		cos.description = xpp.nextText();
		return cos;
	}
	
	/**
	 * Returns id of the object
	 * @return the id of the object
	 */
	public String getId() {
		return id;
	}	
	
	public String getName() {
		return name;
	}
	
	/**
	 * @return the itemAvailabilityStates
	 */
	public int getItemAvailabilityStates() {
		return itemAvailabilityStates;
	}
	
	
	public long getMediaMaxCapacity() {
		return mediaMaxCapacity;
	}
	
	
	public String getDescription() {
		return description;
	}

	public boolean isHighestCos() {
		return isHighestCos;
	}
	
}
