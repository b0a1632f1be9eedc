/*
 * Describes generic Motorola devices by setting their account description ids.
 */
package com.galravo.backup.AppLogic;

public class Motorola extends DefConfig {

	public Motorola() {
		token = "MOTOROLA";
	}

	@Override
	protected void initDBConstants() {
		super.initDBConstants();
		accountDescIdSet = new int[] {0, 2, 26, 27};
	}
	
}
