/*
 * Huawei G630 configuration: the G510 setup under its own token.
 */
package com.galravo.backup.AppLogic;

public class Huawei_G630 extends Huawei_G510 
{
	public Huawei_G630()
	{
		super();
		this.token = "HUAWEI G630";
	}

}
