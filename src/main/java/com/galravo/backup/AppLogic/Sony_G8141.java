/*
 * Behaves like Sony_F3311 except for the token, a calendar workaround flag, and a removable SD
 * path read from ExternalStorageUtils.
 */
package com.galravo.backup.AppLogic;

import com.galravo.backup.utils.ExternalStorageUtils;

import java.io.File;

public class Sony_G8141 extends Sony_F3311 {

    public Sony_G8141() {
        super();
        token = "G8141";
    }

    @Override
    protected void setExternalRemovableSDPath() {
        File extSDPath = ExternalStorageUtils.getExternalRemovableSDCardPath(false);
        // A null result leaves the path null. Otherwise a trailing separator is added when
        // missing, so folder names such as "DCIM/100ANDRO/" can be appended directly.
        externalRemovableSDPath = (extSDPath == null) ? null : extSDPath.getAbsolutePath().endsWith(File.separator) ?
                extSDPath.getAbsolutePath() : extSDPath.getAbsolutePath() + File.separator;

    }

    @Override
    public boolean isNeedToOvercomeCalendarBug() {
        return true;
    }
}
