/*
 * Configures an Xperia S on top of Sony_Ericsson with its own token, account description id sets
 * and calendar and SMS flags. Its folder lists are rebuilt from scratch and cover only the
 * internal card, with no removable storage entries.
 */
package com.galravo.backup.AppLogic;

public class Sony_Xperia_S extends Sony_Ericsson{

    public Sony_Xperia_S(){
        super();
        token = "SEMC_LT26I";
    }

    @Override
    protected void initDBConstants() {
        super.initDBConstants();

        // Uses the same ids as Sony_Xperia_E in a different order, with 31 again the only id
        // listed as not supported.
        accountDescIdSet = new int[]{16, 0, 1, 2, 31};
        accountNotSupportedDescSet = new int[]{31};
    }

    @Override
    protected void initFolderInfo() {

        customCreatedFolders = new String[] {
                "AudioBackup/",
        };

        // The root appears twice so it pairs with both audio paths: AudioBackup/ and the card root
        // itself.
        audioFileRoots= new String[] {
                getSdCardPath(),
                getSdCardPath(),
        };
        audioFilePaths = new String[] {
                getSdCardPath() + "AudioBackup/",
                getSdCardPath()
        };
        imageFileRoots = new String[] {
                getSdCardPath(),
        };
        imageFilePaths = new String[] {
                getSdCardPath() + "DCIM/100ANDRO/"
        };
        videoFileRoots = new String[] {
                getSdCardPath(),
        };
        videoFilePaths = new String[] {
                getSdCardPath() + "DCIM/100ANDRO/",
        };
    }

    @Override
    public boolean isNeedToOvercomeCalendarBug() {
        return true;
    }

    @Override
    public boolean isToUseThreadIDWithSMSID() {
        return true;
    }
}
