/*
 * Describes the LG-P970h, whose RTL adjustment depends on both the app language and the device
 * language.
 */
package com.galravo.backup.AppLogic;

import java.util.Locale;

public class LG_P970h extends LG {
	public LG_P970h(){
		token= "LG-P970h";
	}
	
	@Override
	public boolean isToPerformRtlTextAdjustment() {
		final String platformLang = Locale.getDefault().getLanguage();
		
		// True only when the app is set to Hebrew or Arabic and the device locale is not already
		// RTL. For example, app Hebrew with device "en" gives true, and app Hebrew with device
		// "iw" gives false.
		return ((GProp.appProperties.language == Language.Hebrew || GProp.appProperties.language == Language.Arabic) 
				&& !platformLang.equals("iw") && !platformLang.equals("he") && !platformLang.equals("ar"));
	}
}
