/*
 * Configures a ZTE Blade S6 with a named calendar account, RTL text adjustment, its own account id
 * sets, /storage/sdcard0/ as the internal card and /storage/sdcard1/ as removable. initFolderInfo
 * rebuilds the audio lists from empty and appends Camera folders on the removable card for images
 * and video.
 */
package com.galravo.backup.AppLogic;

public class ZTE_Blade_S6  extends ZTE {

    public ZTE_Blade_S6() {
        super();
        token = "ZTE_Blade S6";
        calendarAccountName = "My calendar";
        calendarAccountType = "My calendar";
        isToPerformRtlTextAdjustment = true;
    }

    @Override
    protected void initDBConstants() {

        super.initDBConstants();

        // 48 and 49 replace ZTE's 37 and 38, and 49 is the only id listed as not supported.
        accountDescIdSet = new int[]{0, 1, 2, 48, 49};
        accountNotSupportedDescSet = new int[]{49};
    }

    @Override
    protected void initFolderInfo() {
        setSdCardPath("/storage/sdcard0/");
        super.initFolderInfo();

        // Resetting the audio arrays to empty discards what super.initFolderInfo produced, so the
        // appends below decide the audio lists alone.
        audioFileRoots = new String[0];
        audioFilePaths = new String[0];

        // The removable root appears twice to pair with Records/ and AudioBackup/ on that card.
        audioFileRoots = appendPaths(audioFileRoots, new String[] {
                getSdCardPath(),
                externalRemovableSDPath,
                externalRemovableSDPath
        });
        audioFilePaths = appendPaths(audioFilePaths, new String[]{
                getSdCardPath() + "Records/",
                externalRemovableSDPath + "Records/",
                externalRemovableSDPath + "AudioBackup/"
        });

        imageFileRoots = appendPaths(imageFileRoots, new String[] {
                externalRemovableSDPath
        });
        imageFilePaths = appendPaths(imageFilePaths, new String[] {
                externalRemovableSDPath + "DCIM/Camera/"
        });
        videoFileRoots = appendPaths(videoFileRoots, new String[] {
                externalRemovableSDPath
        });
        videoFilePaths = appendPaths(videoFilePaths, new String[] {
                externalRemovableSDPath + "DCIM/Camera/"
        });
    }

    @Override
    protected void setExternalRemovableSDPath() {
        externalRemovableSDPath = "/storage/sdcard1/";
    }
}
