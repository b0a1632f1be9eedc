/*
 * Xiaomi configuration on DefConfig, with a local calendar account and recorder folders under
 * MIUI/sound_recorder on internal and removable storage.
 */
package com.galravo.backup.AppLogic;

public class Xiaomi extends DefConfig{

    public Xiaomi(){
        super();
        token = "Xiaomi";
        calendarAccountName = "account_name_local";
        calendarAccountType = "LOCAL";
    }

    @Override
    protected void initFolderInfo() {
        super.initFolderInfo();
        // The audio arrays are replaced rather than extended, so the parent's audio entries are
        // dropped while its image and video entries remain.
        audioFileRoots = new String[] {
                getSdCardPath(),
                externalRemovableSDPath
        };
        audioFilePaths = new String[] {
                getSdCardPath() + "MIUI/sound_recorder",
                externalRemovableSDPath + "MIUI/sound_recorder"
        };
    }

}
