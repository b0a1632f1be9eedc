/*
 * Configures a ZTE model with a named calendar account, a fixed removable path of /mnt/sdcard2/,
 * calendar workaround on and keep-alive in files off. initFolderInfo keeps the parent's lists and
 * appends Records/ folders for audio on both locations, plus Camera folders on the removable card
 * only.
 */
package com.galravo.backup.AppLogic;

public class ZTE_Baker extends ZTE {

    public ZTE_Baker() {
        super();
        token = "ZTE_Baker";
        calendarAccountName = "My calendar";
        calendarAccountType = "My calendar";
    }

    @Override
    protected void initFolderInfo() {
        super.initFolderInfo();
        // Audio roots and paths each grow by two in the same order, internal Records/ and then
        // removable Records/, so they stay index-paired.
        audioFileRoots = appendPaths(audioFileRoots, new String[] {
                getSdCardPath(),
                externalRemovableSDPath
        });
        audioFilePaths = appendPaths(audioFilePaths, new String[]{
                getSdCardPath() + "Records/",
                externalRemovableSDPath + "Records/"
        });
        // For images and video, only the removable card is added here.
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
        externalRemovableSDPath = "/mnt/sdcard2/";
    }

    @Override
    public boolean isNeedToOvercomeCalendarBug() {
        return true;
    }

    @Override
    public boolean isToUseKeepAliveInFiles() {
        return false;
    }
}
