/*
 * Extends Sony_Xperia_Z with a new token, a removable card path chosen by API level, and its own
 * initFolderInfo. That method does not call super. It passes the current arrays to appendPaths and
 * pairs the internal card with externalRemovableSDPath for every media type. Unlike the parent, it
 * picks the audio folder by API level. The removable entries are built by concatenation, so they
 * reflect the field's value at the moment this method runs.
 */
package com.galravo.backup.AppLogic;

import android.os.Build;

import com.galravo.backup.utils.Utils;

public class Sony_Xperia_C6902 extends Sony_Xperia_Z{

    public Sony_Xperia_C6902(){
        super();
        token = "C6902";
    }

    @Override
    protected void initFolderInfo() {
        customCreatedFolders = new String[] {
                "AudioBackup/"
        };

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
        // Build.VERSION.SDK is the API level as a string. For example, 19 or 20 selects recorder/,
        // while 18 or 21 selects AudioBackup/.
        int sdkInt = Utils.toInt(Build.VERSION.SDK);
        if (sdkInt > 18 && sdkInt < 21)
            audioFilePaths = appendPaths(audioFilePaths, new String[]{
                    getSdCardPath() + "recorder/",
                    externalRemovableSDPath + "recorder/"});
        else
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
        // API levels above 18 use /storage/sdcard1/, and level 18 and below use
        // /storage/removable/sdcard1/.
        externalRemovableSDPath = Utils.toInt(Build.VERSION.SDK) > 18 ?
                "/storage/sdcard1/" :
                "/storage/removable/sdcard1/";
    }

}
