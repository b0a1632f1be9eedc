/*
 * Sets up one Sony model on top of Sony_F3311, with its own token, calendar account and folder
 * lists. initFolderInfo rebuilds the audio, image and video root and path arrays from scratch
 * rather than extending what the parent set. Each roots array grows in step with its paths array,
 * so a root and the folder under it share an index. Removable storage entries are added only when
 * externalRemovableSDPath is non-empty.
 */
package com.galravo.backup.AppLogic;

import android.text.TextUtils;

public class Sony_F5121 extends Sony_F3311 {

    public Sony_F5121() {
        super();
        token = "F5121";
        // The name is set to null and the type is given a value, replacing whatever Sony_F3311
        // assigned.
        calendarAccountName = null;
        calendarAccountType = "com.google";
    }

    @Override
    protected void initFolderInfo() {
        customCreatedFolders = new String[] {
                "AudioBackup/",
        };

        // These are fresh arrays, so any audio, image or video entries from the parent's folder
        // setup are discarded.
        audioFileRoots= new String[] {
                getSdCardPath(),
        };
        audioFilePaths = new String[] {
                getSdCardPath() + "AudioBackup/",
        };

        // The internal root is added a second time so that audio roots and audio paths both hold
        // two entries, for AudioBackup/ and Music/Messaging/.
        audioFileRoots = appendPaths(audioFileRoots, new String[] {getSdCardPath()});
        audioFilePaths = appendPaths(audioFilePaths, new String[] {getSdCardPath() + "Music/Messaging/"});

        imageFileRoots = new String[] {getSdCardPath()};
        imageFilePaths = new String[] {getSdCardPath() + "DCIM/100ANDRO/"};

        videoFileRoots = new String[] {getSdCardPath()};
        videoFilePaths = new String[] {getSdCardPath() + "DCIM/100ANDRO/"};

        // TextUtils.isEmpty is true for both null and "", so with no removable card the method
        // stops with internal-storage entries only.
        if (TextUtils.isEmpty(externalRemovableSDPath))
            return;

        // The removable root is repeated once for each audio folder, which keeps audio roots and
        // paths paired index by index.
        audioFileRoots = appendPaths(audioFileRoots, new String[] {externalRemovableSDPath});
        audioFilePaths = appendPaths(audioFilePaths, new String[] {externalRemovableSDPath + "AudioBackup/"});
        audioFileRoots = appendPaths(audioFileRoots, new String[] {externalRemovableSDPath});
        audioFilePaths = appendPaths(audioFilePaths, new String[] {externalRemovableSDPath + "Music/Messaging/"});

        imageFileRoots = appendPaths(imageFileRoots, new String[] {externalRemovableSDPath});
        imageFilePaths = appendPaths(imageFilePaths, new String[] {externalRemovableSDPath + "DCIM/100ANDRO/"});

        videoFileRoots = appendPaths(videoFileRoots, new String[] {externalRemovableSDPath});
        videoFilePaths = appendPaths(videoFilePaths, new String[] {externalRemovableSDPath + "DCIM/100ANDRO/"});
    }

    @Override
    public boolean isForceUseConfigDefinedCalendar() {
        return true;
    }

}
