/*
 * Sony configuration for the Xperia Z, also extended by Sony_Xperia_C6902. The constructor sets
 * the token and registers three contact field codes to ignore. initFolderInfo passes the existing
 * arrays to appendPaths with internal and then removable entries for images, audio and video.
 * Flags turn on the calendar workaround and thread-ID-with-SMS-ID, and turn off keep-alive in
 * files.
 */
package com.galravo.backup.AppLogic;

import com.galravo.backup.AppData.DBconstans;

public class Sony_Xperia_Z extends Sony {

    public Sony_Xperia_Z() {
        super();
        token = "C6603";
        // The codes are keyed by the Contact content type converted to a string and are passed as
        // they stand.
        addFieldsToIgnoreMap(String.valueOf(DBconstans.ContentType.Contact), new String[]{
                "20:131089",
                "20:131090",
                "20:131096"
        });
    }

    @Override
    protected void initFolderInfo() {
        customCreatedFolders = new String[] {
                "AudioBackup/"
        };

        // Removable entries are concatenated from externalRemovableSDPath, so they use its value
        // at this call. setExternalRemovableSDPath below sets it to /storage/sdcard1/.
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
        audioFilePaths = appendPaths(audioFilePaths, new String[] {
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
        externalRemovableSDPath = "/storage/sdcard1/";
    }

    @Override
    public boolean isNeedToOvercomeCalendarBug() {
        return true;
    }

    @Override
    public boolean isToUseThreadIDWithSMSID() {
        return true;
    }

    @Override
    public boolean isToUseKeepAliveInFiles() {
        return false;
    }
}
