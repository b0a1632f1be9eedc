/*
 * Holds the form attribute of an OPEN_FORM push command: a numeric id that Gson fills from the
 * "form" key and getForm maps to a Form constant by ordinal.
 */
package com.galravo.backup.ReceiversServices.GCM;

import com.google.gson.annotations.SerializedName;
import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.ReceiversServices.IAttributes;

import java.util.logging.Level;

public class FormAttributes implements IAttributes {
    @SerializedName("form")
    private int formID = 0;

    public enum Form {
        UNDEF,                  // 0
        BACKUP,                 // 1
        BACKUP_MEDIA,           // 2
        RESTORE,                // 3
        CLOUD,                  // 4
        SETTINGS,               // 5
        MY_ACCOUNT,             // 6
        SETTINGS_AUTO_BACKUP,   // 7
        SETTINGS_MANUAL_BACKUP, // 8
        HELP,                   // 9
        TERMS_OF_USE,           // 10
        _RESERVERD,             // 11
        SYNC                    // 12
    }

    public FormAttributes() {

    }

    /**
     * The id indexes Form.values(), so constant order must match the wire ids: 3 gives RESTORE,
     * while 13 or -1 throw, are logged and give UNDEF. A missing "form" key leaves 0, which is
     * also UNDEF.
     */
    public Form getForm() {
        Form form = null;
        try {
            form = Form.values()[formID];
        } catch (Exception exception) {
            BackupLog.log(Level.SEVERE, "From id: " + formID + " is not defined");
            form = Form.UNDEF;
        }
        return form;
    }

}
