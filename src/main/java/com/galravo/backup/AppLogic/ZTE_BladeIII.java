/*
 * ZTE Blade III configuration that uses /mnt/sdcard2/ as the internal card and the platform's
 * primary external storage directory as the removable one. initFolderInfo sets the internal path
 * before running the parent setup. It then appends Voice, AudioBackup and Camera folders on
 * primary storage, plus Voice on the internal card.
 */
package com.galravo.backup.AppLogic;

import android.os.Environment;

public class ZTE_BladeIII extends ZTE {

    public ZTE_BladeIII() {
        super();
        token = "ZTE_Blade III";
    }

    @Override
    protected void initFolderInfo() {
        // The path is set before super.initFolderInfo so that both the parent and the code below
        // build on /mnt/sdcard2/.
        setSdCardPath("/mnt/sdcard2/");
        super.initFolderInfo();

        String defExtStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // A trailing slash is added when missing, so for example /storage/emulated/0 becomes
        // /storage/emulated/0/ and folder names can be concatenated.
        defExtStorage = defExtStorage.endsWith("/") ? defExtStorage : defExtStorage + "/";

        // defExtStorage is listed twice so the three roots line up with three paths: Voice/ on
        // both locations and AudioBackup/ on primary storage.
        audioFileRoots = appendPaths(audioFileRoots, new String[] {
                getSdCardPath(),
                defExtStorage,
                defExtStorage
        });

        audioFilePaths = appendPaths(audioFilePaths, new String[]{
                getSdCardPath() + "Voice/",
                defExtStorage + "Voice/",
                defExtStorage + "AudioBackup/"
        });

        imageFileRoots = appendPaths(imageFileRoots, new String[] {
                defExtStorage
        });
        imageFilePaths = appendPaths(imageFilePaths, new String[] {
                defExtStorage + "DCIM/Camera/"
        });
        videoFileRoots = appendPaths(videoFileRoots, new String[] {
                defExtStorage
        });
        videoFilePaths = appendPaths(videoFilePaths, new String[] {
                defExtStorage + "DCIM/Camera/"
        });
    }

    @Override
    protected void setExternalRemovableSDPath() {
        // The removable path is the same primary storage directory that initFolderInfo uses as
        // defExtStorage.
        externalRemovableSDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        externalRemovableSDPath = externalRemovableSDPath.endsWith("/") ?
                externalRemovableSDPath : externalRemovableSDPath + "/";
    }

    @Override
    public String getExternalStorageState() {
        // This returns the mounted state unconditionally, regardless of the real storage state.
        return Environment.MEDIA_MOUNTED;
    }

}
