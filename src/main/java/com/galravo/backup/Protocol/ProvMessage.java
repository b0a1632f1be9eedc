/*
 * Immutable bundle of what a BackupDialog needs: its type, message text, click and cancel
 * listeners, and two boolean flags. The shorter constructors chain down to the full one, filling
 * omitted arguments with null listeners and false flags.
 */
package com.galravo.backup.Protocol;

import android.content.DialogInterface;

import com.galravo.backup.DispLogic.BackupDialog;

/**
 * Used to initialize BackupDialog dialog
 */
public class ProvMessage {
    //Type of dialog
    public final BackupDialog.DialogType dialogType;
    //Dialog message
    public final CharSequence message;
    //Each BackupDialog can have own set of listeners:
    public final DialogInterface.OnClickListener onClickListener;
    /**
     * Null whenever it is left out through the shorter constructors.
     */
    public final DialogInterface.OnCancelListener onCancelListener;

    /**
     * Both flags are only stored here, as given, and default to false when omitted.
     */
    public final boolean flag;
    public final boolean flag2;

    public ProvMessage(final BackupDialog.DialogType type, final CharSequence msg, final DialogInterface.OnClickListener onClick,
                       final DialogInterface.OnCancelListener onCancel, final boolean _flag, final boolean _flag2){
        dialogType = type;
        message = msg;
        onClickListener = onClick;
        onCancelListener = onCancel;
        flag = _flag;
        flag2 = _flag2;
    }

    public ProvMessage(final BackupDialog.DialogType type, final CharSequence msg, final DialogInterface.OnClickListener onClick,
                       final DialogInterface.OnCancelListener onCancel, final boolean _flag){
        this(type, msg, onClick, onCancel, _flag, false);
    }

    public ProvMessage(final BackupDialog.DialogType type, final CharSequence msg, final DialogInterface.OnClickListener onClick,
                       final DialogInterface.OnCancelListener onCancel){
        this(type, msg, onClick, onCancel, false);
    }

    public ProvMessage(final BackupDialog.DialogType type, final CharSequence msg, final DialogInterface.OnClickListener onClick){
        this(type, msg, onClick, null);
    }

    /**
     * Type and message only, so ProvMessage(t, m) equals ProvMessage(t, m, null, null, false,
     * false).
     */
    public ProvMessage(final BackupDialog.DialogType type, final CharSequence msg){
        this(type, msg, null);
    }
}
