package com.galravo.backup.AppLogic;

/**
 * Container of implementation of "Sony_Ericsson_X10a" devices
 * != Sony_Ericsson_X10i  
 */
@Deprecated
public class Sony_Ericsson_X10a extends Sony_Ericsson_X10i {
	public Sony_Ericsson_X10a() {
		// Assigned after the X10i constructor runs, so "X10A" replaces "SEMC_X10I" and RTL
		// adjustment is turned back on.
		token = "X10A";
		isToPerformRtlTextAdjustment = true;
	}
}
