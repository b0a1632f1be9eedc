/*
 * Base Alcatel profile: DefConfig defaults with RTL text adjustment turned off.
 */
package com.galravo.backup.AppLogic;

public class Alcatel extends DefConfig {

	public Alcatel() {
		token = "Alcatel";
		isToPerformRtlTextAdjustment = false;
	}
}
