/*
 * Nexus 7 profile over Google: uses nexus7.xml as override config, reports a tablet, turns off
 * file keep-alive and turns on the calendar inform alert.
 */
package com.galravo.backup.AppLogic;

public class ASUS_Nexus7 extends Google {
	public ASUS_Nexus7(){
		token = "Nexus 7";
	}

	@Override
	public String getOverrideConfig() {
		return "nexus7.xml";
	}

	@Override
	public boolean isTablet() {
		return true;
	}

	@Override
	public boolean isToUseKeepAliveInFiles() {
		return false;
	}

	@Override
	public boolean isToShowCalendarInformAlert() {
		return true;
	}

}
