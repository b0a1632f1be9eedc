/*
 * ZTE_B2016 reuses ZTE_Blade_Vec's folder setup on /storage/sdcard0/. When a removable card path
 * is set, it adds Camera and Records folders on /storage/sdcard1/.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

public class ZTE_B2016 extends ZTE_Blade_Vec {

    public ZTE_B2016() {
        super();
        token = "ZTE B2016";
    }

    @Override
    protected void initFolderInfo() {
        // The internal path must be set before super.initFolderInfo, because ZTE_Blade_Vec builds
        // its audio entries from getSdCardPath().
        setSdCardPath("/storage/sdcard0/");
        super.initFolderInfo();
        // With a null or empty removable path, only the inherited entries remain. Otherwise one
        // root and one folder are added per media type, for example /storage/sdcard1/ with
        // /storage/sdcard1/DCIM/Camera/.
        if (TextUtils.isEmpty(externalRemovableSDPath))
            return;

        imageFileRoots = appendPaths(imageFileRoots, new String[] {externalRemovableSDPath});
        imageFilePaths = appendPaths(imageFilePaths, new String[] {externalRemovableSDPath + "DCIM/Camera/"});
        audioFileRoots = appendPaths(audioFileRoots, new String[] {externalRemovableSDPath});
        audioFilePaths = appendPaths(audioFilePaths, new String[] {externalRemovableSDPath + "Records/"});
        videoFileRoots = appendPaths(videoFileRoots, new String[] {externalRemovableSDPath});
        videoFilePaths = appendPaths(videoFilePaths, new String[] {externalRemovableSDPath + "DCIM/Camera/"});
    }

    @Override
    protected void setExternalRemovableSDPath() {
        externalRemovableSDPath = "/storage/sdcard1/";
    }
}
