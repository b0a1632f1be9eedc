/*
 * Samsung GT profile with a fixed My calendar account of type LOCAL and a removable card at
 * /storage/extSdCard/ or /mnt/extSdCard/ depending on the SDK level. Its folder setup appends
 * camera images and video, plus the AudioBackup and Sounds audio folders, on that card. Keep-alive
 * in files is off from SDK 16, and isEmailCustomFieldIssue always reports true.
 */
package com.galravo.backup.AppLogic;

import android.os.Build;

import com.galravo.backup.utils.Utils;

public class Samsung_GT_I9300 extends Samsung_GT {
    public Samsung_GT_I9300() {
        token = "GT_I9300";

        calendarAccountName = "My calendar";
        calendarAccountType = "LOCAL";
    }

    @Override
    protected void initFolderInfo() {
        super.initFolderInfo();

        imageFileRoots = appendPaths(imageFileRoots, new String[]{externalRemovableSDPath});
        imageFilePaths = appendPaths(imageFilePaths, new String[]{externalRemovableSDPath + "DCIM/Camera/"});

        // The root is listed twice so that each of the two audio folders below has its own root at
        // the same position.
        audioFileRoots = appendPaths(audioFileRoots,
                new String[]{externalRemovableSDPath
                        , externalRemovableSDPath});
        audioFilePaths = appendPaths(audioFilePaths,
                new String[]{externalRemovableSDPath + "AudioBackup/"
                        , externalRemovableSDPath + "Sounds/"});

        videoFileRoots = appendPaths(videoFileRoots, new String[]{externalRemovableSDPath});
        videoFilePaths = appendPaths(videoFilePaths, new String[]{externalRemovableSDPath + "DCIM/Camera/"});
    }

    @Override
    protected void setExternalRemovableSDPath() {
        // Example: SDK 16 gives /storage/extSdCard/ and SDK 15 gives /mnt/extSdCard/.
        externalRemovableSDPath = Utils.toInt(Build.VERSION.SDK) > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ?
                "/storage/extSdCard/" : "/mnt/extSdCard/";
    }

    @Override
    public boolean isToUseKeepAliveInFiles() {
        // Off from SDK 16 on; SDK 15 and below keeps the inherited answer.
        return (Utils.toInt(Build.VERSION.SDK) <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) ?
                super.isToUseKeepAliveInFiles() : false;
    }

    @Override
    public boolean isEmailCustomFieldIssue() {
        // Also inherited unchanged by subclasses that do not override it, such as the I9500
        // profile.
        return true;
    }

}
