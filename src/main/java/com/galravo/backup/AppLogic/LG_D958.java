/*
 * Keeps every LG_D802 setting and changes only the device token.
 */
package com.galravo.backup.AppLogic;

public class LG_D958 extends LG_D802
{
	public LG_D958()
    {
		super();
		token = "LG_D958";
    }
	
}
