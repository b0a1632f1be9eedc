/*
 * Describes Hebrew Motorola devices, which turn off RTL text adjustment and otherwise behave like
 * Motorola.
 */
package com.galravo.backup.AppLogic;

public class Motorola_heb extends Motorola {

	public Motorola_heb() {
		token = "MOTO_HEBR";
		
		isToPerformRtlTextAdjustment = false;
	}
	
}
