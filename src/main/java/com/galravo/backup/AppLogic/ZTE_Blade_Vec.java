/*
 * ZTE Blade Vec configuration with a named calendar account, RTL text adjustment and its own
 * account id sets. It is also the parent of ZTE_B2016.
 */
package com.galravo.backup.AppLogic;

public class ZTE_Blade_Vec extends ZTE {

    public ZTE_Blade_Vec(){
        super();
        token = "ZTE_Blade Vec 4g";
        calendarAccountName = "My calendar";
        calendarAccountType = "My calendar";
        isToPerformRtlTextAdjustment = true;
    }

    @Override
    protected void initDBConstants() {

        super.initDBConstants();

        // Two ids, 46 and 54, are listed as not supported.
        accountDescIdSet = new int[]{0, 1, 2, 45, 46, 54};
        accountNotSupportedDescSet = new int[]{46, 54};
    }

    @Override
    protected void initFolderInfo() {

        super.initFolderInfo();


        // The audio lists are replaced by a single Records/ entry on the internal card, dropping
        // the parent's audio entries.
        audioFileRoots = new String[] {
                getSdCardPath()
        };
        audioFilePaths = new String[] {
                getSdCardPath() + "Records/"
        };
    }

}
