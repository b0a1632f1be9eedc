/*
 * HTC variant: RTL adjustment off, calendar account name and type cleared.
 */
package com.galravo.backup.AppLogic;

public class HTC_Legend extends HTC 
{	
	public HTC_Legend()
	{
		super();
		this.token = "HTC_Legened";
		isToPerformRtlTextAdjustment = false;
		calendarAccountName = null;
		calendarAccountType = null;
	}
}
