package com.galravo.backup.AppLogic;

/**
 * Container of implementation of "Sony_Ericsson_X10i" devices
 * != Sony_Ericsson_X10a  
 */
public class Sony_Ericsson_X10i extends Sony_Ericsson {
	public Sony_Ericsson_X10i() {
		// Appends to the parent's "SEMC", giving "SEMC_X10I".
		token += "_X10I";
		isToPerformRtlTextAdjustment = false;
	}
}
