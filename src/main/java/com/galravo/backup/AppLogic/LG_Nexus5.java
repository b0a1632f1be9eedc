/*
 * Describes the Nexus 5, which inherits the Nexus 4 behaviour and uses its own account description
 * ids.
 */
package com.galravo.backup.AppLogic;

public class LG_Nexus5 extends LG_Nexus4 {
	public LG_Nexus5() {
		token = "Nexus 5";
	}

	@Override
	protected void initDBConstants() {
		super.initDBConstants();
		// Assigned after super so this set replaces the parent's value.
		accountDescIdSet = new int[]{0, 12, 44};
	}
}
