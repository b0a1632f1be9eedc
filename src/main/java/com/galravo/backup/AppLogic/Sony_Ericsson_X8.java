package com.galravo.backup.AppLogic;

/**
 * Container of implementation of "Sony_Ericsson_X8" devices
 */
public class Sony_Ericsson_X8 extends Sony_Ericsson {
	public Sony_Ericsson_X8() {
		// Appends to the parent's "SEMC", giving "SEMC_X8"; RTL adjustment is on.
		token += "_X8";
		isToPerformRtlTextAdjustment = true;
	}
}
