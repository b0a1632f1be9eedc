/*
 * Configures a Sony_Ericsson model with a token, a calendar account name, account description id
 * sets, a fixed removable card path, folder lists and two behaviour flags. initFolderInfo passes
 * the existing arrays to appendPaths. It adds internal and then removable entries, in matching
 * order, for images, audio and video.
 */
package com.galravo.backup.AppLogic;

public class Sony_Xperia_E extends Sony_Ericsson {

    public Sony_Xperia_E() {
        super();
        token = "C1504";
        calendarAccountName = "SYNCML-ORPHANED";
    }

    @Override
    protected void initDBConstants() {
        // The parent sets up its constants first. Both id sets are then overwritten, so no parent
        // values for them remain.
        super.initDBConstants();

        accountDescIdSet = new int[]{0, 1, 2, 16, 31};
        // 31 is the only id that appears in both sets.
        accountNotSupportedDescSet = new int[]{31};
    }

    @Override
    protected void initFolderInfo() {
        customCreatedFolders = new String[] {
            "AudioBackup/"
        };

        // Each roots array receives the internal card and then the removable card, matching the
        // order of the paths appended right after it.
        imageFileRoots = appendPaths(imageFileRoots, new String[] {
                getSdCardPath(),
                externalRemovableSDPath
        });
        imageFilePaths = appendPaths(imageFilePaths, new String[] {
                getSdCardPath() + "DCIM/100ANDRO/",
                externalRemovableSDPath + "DCIM/100ANDRO/"});
        audioFileRoots = appendPaths(audioFileRoots, new String[] {
                getSdCardPath(),
                externalRemovableSDPath
        });
        audioFilePaths = appendPaths(audioFilePaths, new String[]{
                getSdCardPath() + "AudioBackup/",
                externalRemovableSDPath + "AudioBackup/"});

        videoFileRoots = appendPaths(videoFileRoots, new String[] {
                getSdCardPath(),
                externalRemovableSDPath
        });

        videoFilePaths = appendPaths(videoFilePaths, new String[] {
                getSdCardPath() + "DCIM/100ANDRO/",
                externalRemovableSDPath + "DCIM/100ANDRO/"
        });
    }

    @Override
    protected void setExternalRemovableSDPath() {
        externalRemovableSDPath = "/mnt/ext_card/";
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
