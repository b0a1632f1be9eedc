/*
 * HTC variant with its own token; RTL text adjustment is disabled.
 */
package com.galravo.backup.AppLogic;

public class HTC_ISR extends HTC {

	public HTC_ISR()
	{
		super();
		this.token = "HTC_ISR";
		isToPerformRtlTextAdjustment = false;
	}
}
