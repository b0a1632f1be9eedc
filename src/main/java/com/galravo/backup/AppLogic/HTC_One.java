/*
 * HTC variant with its own token; RTL text adjustment is enabled.
 */
package com.galravo.backup.AppLogic;

public class HTC_One extends HTC {

	public HTC_One()
	{
		super();
		this.token = "HTC_One";
		isToPerformRtlTextAdjustment = true;
	}
}
