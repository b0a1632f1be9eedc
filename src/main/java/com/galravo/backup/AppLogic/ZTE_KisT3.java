/*
 * Configures a ZTE Kis T3 with /mnt/sdcard2/ as the internal card and /mnt/sdcard/ as removable.
 * It uses a named calendar account and reports that it needs the removable card. initFolderInfo
 * runs the parent setup and then appends Camera folders on the removable card, plus Voice folders
 * on both locations.
 */
package com.galravo.backup.AppLogic;

public class ZTE_KisT3 extends ZTE {

    public ZTE_KisT3() {
        super();
        token = "ZTE_Kis T3";
        calendarAccountName = "My calendar";
        calendarAccountType = "My calendar";
    }

    @Override
    protected void initFolderInfo() {
        setSdCardPath("/mnt/sdcard2/");
        super.initFolderInfo();
        imageFileRoots = appendPaths(imageFileRoots, new String[] {
                externalRemovableSDPath
        });
        imageFilePaths = appendPaths(imageFilePaths, new String[] {
                externalRemovableSDPath + "DCIM/Camera/"
        });
        // Both roots are appended in one call, but their paths are appended in two calls below,
        // internal and then removable, so the same index order results.
        audioFileRoots = appendPaths(audioFileRoots, new String[] {
                getSdCardPath(),
                externalRemovableSDPath
        });
        audioFilePaths = appendPaths(audioFilePaths, new String[] {
                getSdCardPath() + "Voice/"
        });
        audioFilePaths = appendPaths(audioFilePaths, new String[] {
                externalRemovableSDPath + "Voice/"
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
        externalRemovableSDPath = "/mnt/sdcard/";
    }

    @Override
    public boolean isCanWorkWithoutExtSD() {
        // Reports that this model cannot work without the removable card.
        return  false;
    }

    @Override
    public boolean isNeedToOvercomeCalendarBug() {
        return true;
    }
}
