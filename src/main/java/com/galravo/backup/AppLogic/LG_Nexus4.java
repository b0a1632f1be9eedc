/*
 * Describes the Nexus 4: it turns on the calendar inform alert and turns off keep-alive during
 * file work.
 */
package com.galravo.backup.AppLogic;

public class LG_Nexus4 extends Google {
	public LG_Nexus4() {
		token = "Nexus 4";
	}

	@Override
	public boolean isToShowCalendarInformAlert() {
		return true;
	}

	@Override
	public boolean isToUseKeepAliveInFiles() {
		return false;
	}

}
