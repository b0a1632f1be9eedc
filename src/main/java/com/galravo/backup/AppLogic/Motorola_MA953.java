/*
 * Describes the Motorola MA953, which changes only the token and the Google calendar account type.
 */
package com.galravo.backup.AppLogic;

public class Motorola_MA953 extends Motorola {

	public Motorola_MA953() {
		token = "Motorola_MotoA953";
		calendarAccountType = "com.google";
	}
	
}
