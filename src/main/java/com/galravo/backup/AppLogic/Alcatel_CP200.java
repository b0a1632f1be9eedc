/*
 * Alcatel CP200 car-phone profile: RTL adjustment back on, cp200.xml override, run at boot
 * allowed, calendar hidden until an account exists, and its own account description ids.
 */
package com.galravo.backup.AppLogic;

public class Alcatel_CP200 extends Alcatel {

	public Alcatel_CP200() {
		token = "Alcatel_CP200";
		isToPerformRtlTextAdjustment=true;

	}

	@Override
	public String getOverrideConfig() {
		// A fixed name, so DefConfig's API-level choice between kitkat.xml and null never applies
		// to this device.
		return "cp200.xml";
	}

	@Override
	public boolean isCarPhone() {
		return true;
	}

    @Override
    protected void initDBConstants() {
        super.initDBConstants();
        accountDescIdSet = new int[]{2,39,40};
        accountNotSupportedDescSet = new int[]{40};
    }

    @Override
	public boolean isAllowRunInBootUp() {
		return true;
	}
    @Override
    public boolean isToHideCalendarUntilThereAccount(){
    	return true;
    }
}
