/*
 * Samsung GT profile for devices whose removable card is mounted under external_sd/ on the
 * internal SD path. Its folder setup appends camera images and video from that card. It also
 * appends two audio folders, AudioBackup and Sounds, on the same card.
 */
package com.galravo.backup.AppLogic;

public class Samsung_GT_I9000 extends Samsung_GT {
    public Samsung_GT_I9000() {
        token = "GT_I9000";
    }

    @Override
    protected void initFolderInfo() {
        super.initFolderInfo();

        imageFileRoots = appendPaths(imageFileRoots, new String[]{externalRemovableSDPath});
        imageFilePaths = appendPaths(imageFilePaths, new String[]{externalRemovableSDPath + "DCIM/Camera/"});

        // The root is given twice to match the two audio folders appended at the same positions
        // below.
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
        // If getSdCardPath() returned /mnt/sdcard/, this would give /mnt/sdcard/external_sd/.
        externalRemovableSDPath = getSdCardPath() + "external_sd/";
    }

}
