/*
 * Samsung GT profile with a fixed My calendar account, removable-card media folders and keep-alive
 * in files always off. Its removable path depends on the NetSettings profile. When that profile is
 * the one compared in the code, the provider-profile hook recomputes the path, may clear it on
 * KitKat and later, and reruns folder setup.
 */
package com.galravo.backup.AppLogic;

import android.os.Build;

import com.galravo.backup.network.NetSettings;

public class Samsung_GT_N7300 extends Samsung_GT {
    public Samsung_GT_N7300() {
        token = "GT_N7300";

        calendarAccountName = "My calendar";
        calendarAccountType = "LOCAL";
    }

    @Override
    protected void initFolderInfo() {
        super.initFolderInfo();

        imageFileRoots = appendPaths(imageFileRoots, new String[]{externalRemovableSDPath});
        imageFilePaths = appendPaths(imageFilePaths, new String[]{externalRemovableSDPath + "DCIM/Camera/"});

        // The root appears twice so that each of the two audio folders on the next line has a root
        // at the same position.
        audioFileRoots = appendPaths(audioFileRoots, new String[]{externalRemovableSDPath, externalRemovableSDPath});
        audioFilePaths = appendPaths(audioFilePaths, new String[]{externalRemovableSDPath + "AudioBackup/", externalRemovableSDPath + "Sounds/"});

        videoFileRoots = appendPaths(videoFileRoots, new String[]{externalRemovableSDPath});
        videoFilePaths = appendPaths(videoFilePaths, new String[]{externalRemovableSDPath + "DCIM/Camera/"});
    }

    @Override
    protected void setExternalRemovableSDPath() {
        // /mnt/extSdCard/ for every profile except the one compared here, which gets
        // /storage/extSdCard/.
        externalRemovableSDPath = NetSettings.profile != NetSettings.ProfileName.PELE ? "/mnt/extSdCard/" : "/storage/extSdCard/";
    }

    @Override
    public void doStuffRelatedToProviderProfile() {
        super.doStuffRelatedToProviderProfile();

        // Order matters: the path is recomputed first, and possibly cleared, before initFolderInfo
        // runs, so the folder lists are computed from the updated path.
        if (NetSettings.profile == NetSettings.ProfileName.PELE) {
            setExternalRemovableSDPath();

            // On SDK 19 and up, with the GProp flag set, the removable path becomes null for the
            // rerun of folder setup.
            if (GProp.isKitKatDisabledExtSdCard && GProp.OS_VERSION_SDK_INT >= Build.VERSION_CODES.KITKAT) {
                externalRemovableSDPath = null;
            }

            initFolderInfo();
        }
    }

    @Override
    public boolean isToUseKeepAliveInFiles() {
        return false;
    }
}
