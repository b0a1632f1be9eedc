/*
 * Huawei base configuration: its own token, with RTL text adjustment disabled.
 */
package com.galravo.backup.AppLogic;

public class Huawei extends DefConfig{

	public Huawei()
	{
		super();
		this.token = "Huawei";
		isToPerformRtlTextAdjustment = false;
	}
}
