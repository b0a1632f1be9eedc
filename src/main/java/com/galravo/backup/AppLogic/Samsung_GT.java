/*
 * Base Samsung GT profile: it sets a lowercase local calendar account, turns summer time off, and
 * widens the account description id set. Its folder setup replaces the inherited audio locations
 * with the SD card's Sounds folder. When a removable card path is known, it also adds that card's
 * Sounds folder and DCIM/Camera for images and video.
 */
package com.galravo.backup.AppLogic;

public class Samsung_GT extends DefConfig {
    public Samsung_GT() {
        token = "GT";
        isToUseSummerTime = false;
        calendarAccountName = "local";
        calendarAccountType = "local";
    }

    @Override
    protected void initDBConstants() {
        super.initDBConstants();
        accountDescIdSet = new int[]{0, 1, 2, 10, 11, 47};
        // Both ids here, 11 and 47, also appear in accountDescIdSet above.
        accountNotSupportedDescSet = new int[]{11, 47};
    }

    @Override
    protected void initFolderInfo() {
        super.initFolderInfo();

        // These two arrays are assigned, not appended, so audio roots from the parent's setup are
        // discarded.
        audioFileRoots = new String[]{getSdCardPath()};
        audioFilePaths = new String[]{getSdCardPath() + "Sounds/"};

        // Removable-card entries are added only when a path is set; each root is appended together
        // with its folder so roots and paths stay aligned by position.
        if (externalRemovableSDPath != null) {
            audioFileRoots = appendPaths(audioFileRoots, new String[]{externalRemovableSDPath});
            audioFilePaths = appendPaths(audioFilePaths, new String[]{externalRemovableSDPath + "Sounds/"});

            imageFileRoots = appendPaths(imageFileRoots, new String[]{externalRemovableSDPath});
            imageFilePaths = appendPaths(imageFilePaths, new String[]{externalRemovableSDPath + "DCIM/Camera/"});

            videoFileRoots = appendPaths(videoFileRoots, new String[]{externalRemovableSDPath});
            videoFilePaths = appendPaths(videoFilePaths, new String[]{externalRemovableSDPath + "DCIM/Camera/"});
        }
    }
}
