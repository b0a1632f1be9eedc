/*
 * Huawei P6-U06 configuration: the Y300 setup with the phone calendar account, RTL adjustment, and
 * a different fixed removable card path.
 */
package com.galravo.backup.AppLogic;

public class Huawei_P6_U06 extends Huawei_Y300 
{
	public Huawei_P6_U06()
	{
		super();
		this.token = "HUAWEI P6-U06";
		isToPerformRtlTextAdjustment = true;
		calendarAccountName = "Phone";
		calendarAccountType = "com.android.huawei.phone";
	}
	
	@Override
	protected void setExternalRemovableSDPath() 
	{
		externalRemovableSDPath = "/mnt/ext_sdcard/";
	}
}
