/*
 * Device profile on top of the default configuration. It sets a local calendar account, turns RTL
 * text adjustment off, replaces the account description id set, and appends the SD card root and
 * its My Voice folder to the audio search lists.
 */
package com.galravo.backup.AppLogic;

public class Qcom_LifeWatchV extends DefConfig {
    public Qcom_LifeWatchV() {
        token = "LifeWatch V";
        isToPerformRtlTextAdjustment = false;
        calendarAccountName = "Local";
        calendarAccountType = "Local";
    }

    @Override
    protected void initDBConstants() {
        // The parent runs first so its constants exist before accountDescIdSet is replaced.
        super.initDBConstants();
        accountDescIdSet = new int[]{0, 2, 34};
    }

    @Override
    protected void initFolderInfo() {
        super.initFolderInfo();

        audioFileRoots = appendPaths(audioFileRoots, new String[]{getSdCardPath()});
        audioFilePaths = appendPaths(audioFilePaths, new String[]{getSdCardPath() + "My Voice/"});
    }
}
