/*
 * Base ZTE configuration: it sets the token and, after DefConfig sets up its constants, replaces
 * both account description id sets.
 */
package com.galravo.backup.AppLogic;

public class ZTE extends DefConfig {

    public ZTE() {
        super();
        token = "ZTE";
    }

    @Override
    protected void initDBConstants() {

        super.initDBConstants();

        accountDescIdSet = new int[]{0, 1, 2, 37, 38};
        accountNotSupportedDescSet = new int[]{38};
    }
}
