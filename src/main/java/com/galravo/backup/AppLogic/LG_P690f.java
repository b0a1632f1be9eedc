/*
 * Describes the LG P690f: RTL text adjustment depends on the active network profile.
 */
package com.galravo.backup.AppLogic;

import com.galravo.backup.network.NetSettings;

public class LG_P690f extends LG {

	public LG_P690f() {
		token = "LG_P690f";
	}

	@Override
	public boolean isToPerformRtlTextAdjustment() {
		// Adjustment is on for every profile except CELLCOM.
		return (NetSettings.profile != NetSettings.ProfileName.CELLCOM);
	}
}
