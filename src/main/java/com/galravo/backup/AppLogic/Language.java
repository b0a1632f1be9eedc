/*
 * Defines the selectable UI languages, each with a locale code, a string resource and an enabled
 * flag. The System entry follows the device locale and falls back to English. Legacy "iw" is
 * treated as "he" throughout. The enabled flags are mutable and shared across the app;
 * XDeSerialize sets them from XML, and getName, getId and getEnabledLanguages read them.
 */
package com.galravo.backup.AppLogic;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.R;

import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;

public enum Language {
	System("sys_def", R.string.System_Language, true),
	English("en", R.string.English, true),
	Hebrew("he", R.string.Hebrew, true),
	Arabic("ar", R.string.Arabic, true),
	Russian("ru", R.string.Russian, true),
	French("fr", R.string.Fran, true),
	Flemish("nl", R.string.Flemish, true),
	Spanish("es", R.string.Spanish, true),
	Deutsch("de", R.string.Deutsch, true);
	
	/**
	 * Mutable on a shared enum constant, so a change is seen everywhere in the process.
	 */
	public boolean isEnabled;
	public final int resourceId;
	
	Language(String str, int resourceId, boolean b){
		sVal = str;
		isEnabled = b;
		this.resourceId = resourceId;
	}
	
	// Getters
	public String getName(){
		// System resolves to the code of an enabled language that matches the device locale. For
		// example, device "iw" resolves to "he" if Hebrew is enabled; otherwise it resolves to
		// "en".
		if(this == System){
			final String defName = Locale.getDefault().getLanguage();
			final String test = defName.equals("iw") ? "he" : defName;
			for(Language lang : Language.values()){
				if(lang.sVal.equals(test) && lang.isEnabled)
					return lang.sVal;
			}
			return English.sVal;
		}
		return sVal;
	}
	
	public static Language getByName(String str){
		// Returns null when no code matches, e.g. "it", and does not check the enabled flag.
		final String test = str.equals("iw") ? "he" : str;
		
		for(Language lang : Language.values()){
			if(lang.sVal.equals(test))
				return lang;
		}
		return null;
	}

	public static int getId(Language lang){
		try {
			if(lang != System)
				return lang.ordinal()-1;

		// handle system
			final String s = Locale.getDefault().getLanguage();
			lang = getByName(s.equals("iw") ? "he" : s);
			// An unknown device locale makes getByName return null. The resulting
			// NullPointerException is caught and gives -1, and so does a null argument.
			return lang.isEnabled ? lang.ordinal()-1 : -1;
		}
		catch (Exception e) {
			return -1;	
		}
	}

	public boolean isMe(String lang){
		final String mine = getName();
		
		boolean me = lang.equals(mine);
		// Hebrew also accepts the legacy code "iw", so isMe("iw") is true for Hebrew and for
		// System on a Hebrew device.
		if (!me && mine.equals("he"))
			me = lang.equals("iw");
			
		return me;
	}
	
	public boolean isRtlLanguage(){
		final String mine = getName();
		return "he".equals(mine) || "ar".equals(mine);
	}
	
	public static String getIdString(Language lang){
		return Integer.toString(getId(lang));
	}
	
	public static Vector<Language> getEnabledLanguages(){
		Language[] values = Language.values();
		Vector<Language> ret = new Vector<Language>(values.length);
		for(Language lang : values){
			// Hebrew is left out whenever the virtual menu button setting is on, even if it is
			// enabled.
			if(GProp.ProviderSetting.isToUseVirtualMenuButton() && lang == Language.Hebrew)
				continue;
		    if(lang.isEnabled)
		    	ret.add(lang);
		}
		return ret;
	}
	
	// XML Serialization Interface
	public static void XDeSerialize(XmlPullParser parser) throws Exception{
		if(!parser.getName().equals(XmlTAG)) throw new Exception("Unable to resolve XML tag [" + parser.getName()+ "] should be [" + XmlTAG + "]"); 
		for (int i = 0; i < parser.getAttributeCount(); i++) {
		    try {
				// Attribute names must match constant names such as "Hebrew", not codes such as
				// "he". Values other than "true" (ignoring case) disable the language. Unknown
				// names are logged and skipped.
				Language test = Language.valueOf(Language.class, parser.getAttributeName(i));
				test.isEnabled = Boolean.parseBoolean(parser.getAttributeValue(i));
			} catch (IllegalArgumentException e) {
		    	BackupLog.log(Level.WARNING, Language.class, "XDeSerialize", "Unable to associate " + parser.getAttributeName(i) + " with this class", e);
			}
			
		}
	}
	
	private final String sVal;
	public static String XmlTAG = "languageEnabledSet";
}
