/*
 * Builds preconfigured BackupDialog.Builder objects for a fixed set of dialog types. Each
 * DialogType carries its id from C. getBaseDialogBuilder attaches cancel and click listeners that
 * only dismiss the dialog and log a warning, and getDialogBuilder then sets cancelability, icon,
 * title, buttons or a progress indicator for each type. Callers receive the builder and may set
 * more on it before showing the dialog. Only nine of the types are configured, and any other type
 * throws.
 */
package com.galravo.backup.DispLogic;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;

import java.util.logging.Level;

public class BackupDialogFactory {

    /**
     * Each constant carries its dialog id.
     */
    public static enum DialogType {
        CRITICAL(C.DIALOG_CRITICAL),
        CONFIRM(C.DIALOG_CONFIRM),
        PLEASE_WAIT(C.DIALOG_PLEASE_WAIT),
        CRITICAL_CONNECTION_ERROR(C.DIALOG_CRITICAL_CONNECTION_ERROR),
        CRITICAL_CONFIRM(C.DIALOG_CRITICAL_CONFIRM),
        INFO(C.DIALOG_INFO),
        CANCELING(C.DIALOG_CANCELING),
        CONNECTION_ERROR(C.DIALOG_CONNECTION_ERROR),
        SPLASH(C.DIALOG_SPLASH),
        SPLASH2(C.DIALOG_SPLASH2),
        AGREEMENT(C.DIALOG_AGREEMENT),
        SIGN_IN(C.DIALOG_SIGN_IN),
        LANGUAGE_SELECTOR(C.DIALOG_LANGUAGE_SELECTOR),
        WIFI_DISABLE(C.DIALOG_WIFI_DISABLE),
        APN_SELECTION(C.DIALOG_APN_SELECTION),
        WIFI_AGREEMENT(C.DIALOG_WIFI_AGREEMENT),
        ABOUT(C.DIALOG_ABOUT),
        UPLOAD_MEDIA(C.UPLOAD_MEDIA),
        PRE_RESTORE(C.DIALOG_PRE_RESTORE),;

        /**
         * Equals the matching C constant and is passed both to the builder constructor and to
         * setDialogID.
         */
        private final int id;

        private DialogType(int id) {
            this.id = id;
        }
    }

    /**
     * These fallback listeners make a dialog without custom handling closable by any button or by
     * cancel, and the warning log records that no caller-specific action ran.
     */
    protected static BackupDialog.Builder getBaseDialogBuilder(DialogType dt) {
        final BackupDialog.Builder builder = new BackupDialog.Builder(dt.id);
        builder.setCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                BackupLog.log(Level.WARNING, "BackupDialogFactory default cancel action performed - dismissing dialog");
            }
        });
        builder.setClickListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                BackupLog.log(Level.WARNING, "BackupDialogFactory default click action performed - dismissing dialog");
            }
        });
        return builder;
    }

    public static BackupDialog.Builder getDialogBuilder(DialogType dt) {

        final BackupDialog.Builder dialogBuilder = getBaseDialogBuilder(dt);
        dialogBuilder.setDialogID(dt.id);

        // SPLASH, SPLASH2, AGREEMENT, LANGUAGE_SELECTOR, WIFI_DISABLE, APN_SELECTION,
        // WIFI_AGREEMENT, ABOUT, UPLOAD_MEDIA and PRE_RESTORE have no case here and reach the
        // exception below.
        switch (dt) {

            case CRITICAL:
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButtonData(R.string.OK);
                dialogBuilder.setIconData(R.drawable.ico_dialog_error);
                dialogBuilder.setTitleTextViewData("CRITICAL ERROR");
                return dialogBuilder;

            case CONFIRM:
                dialogBuilder.setCancelable(false);
                dialogBuilder.setIconData(R.drawable.ico_dialog_warning);
                dialogBuilder.setPositiveButtonData(R.string.OK);
                dialogBuilder.setNegativeButtonData(R.string.Cancel);
                dialogBuilder.setTitleTextViewData("CONFIRM");
                return dialogBuilder;

            case CRITICAL_CONNECTION_ERROR:
                dialogBuilder.setCancelable(false);
                dialogBuilder.setIconData(R.drawable.ico_dialog_error);
                dialogBuilder.setPositiveButtonData(R.string.OK);
                dialogBuilder.setTitleTextViewData("CRITICAL CONNECTION ERROR");
                return dialogBuilder;

            case CRITICAL_CONFIRM:
                dialogBuilder.setCancelable(false);
                dialogBuilder.setIconData(R.drawable.ico_dialog_error);
                dialogBuilder.setPositiveButtonData(R.string.OK);
                dialogBuilder.setTitleTextViewData("CRITICAL CONFIRM");
                return dialogBuilder;

            // Progress dialogs get no buttons and cannot be cancelled, so they stay open until
            // code dismisses them.
            case PLEASE_WAIT:
                dialogBuilder.setCancelable(false);
                dialogBuilder.setTitleTextViewData(R.string.Please_wait);
                dialogBuilder.setIndeterminateProgressType(true);
                return dialogBuilder;

            // INFO is the only configured type that leaves cancelability at the builder default.
            case INFO:
                dialogBuilder.setIconData(R.drawable.ico_dialog_info);
                dialogBuilder.setPositiveButtonData(R.string.OK);
                dialogBuilder.setTitleTextViewData("INFO");
                return dialogBuilder;

            case CONNECTION_ERROR:
                dialogBuilder.setCancelable(false);
                dialogBuilder.setIconData(R.drawable.ico_dialog_error);
                dialogBuilder.setPositiveButtonData(R.string.OK);
                dialogBuilder.setTitleTextViewData("CONNECTION ERROR");
                return dialogBuilder;

            case CANCELING:
                dialogBuilder.setCancelable(false);
                dialogBuilder.setTitleTextViewData(R.string.Canceling);
                dialogBuilder.setIndeterminateProgressType(true);
                return dialogBuilder;

            case SIGN_IN:
                // The sign-in form is inflated with the application context because this static
                // method has no activity; the save-credentials box starts checked.
                final View additionalSignInView = View.inflate(GProp.APPLICATION_CONTEXT, R.layout.sign_in, null);
                ((CheckBox) additionalSignInView.findViewById(R.id.chb_save_credantials)).setChecked(true);
                additionalSignInView.findViewById(R.id.chb_save_credantials).setContentDescription(GProp.APPLICATION_CONTEXT.getString(R.string.Save_login_data));
                dialogBuilder.setAdditionalView(additionalSignInView)
                        .setCancelable(false)
                        .setTitleTextViewData(R.string.Login)
                        .setPositiveButtonData(R.string.Sign_In)
                        .setNegativeButtonData(R.string.Exit);
                ((EditText) additionalSignInView.findViewById(R.id.et_user_name)).setText(GProp.appProperties.getUsername());
                ((EditText) additionalSignInView.findViewById(R.id.et_password)).setText(GProp.appProperties.getPassword());
                // When login input is disabled, the username field is locked and focus moves to
                // the password field.
                if (!GProp.isLoginInputEnabled) {
                    ((EditText) additionalSignInView.findViewById(R.id.et_user_name)).setText(GProp.appProperties.getUsername());
                    additionalSignInView.findViewById(R.id.et_user_name).setEnabled(false);
                    additionalSignInView.findViewById(R.id.et_password).requestFocus();
                }
                dialogBuilder.setDialogID(C.DIALOG_SIGN_IN);
                return dialogBuilder;
        }

        // Reached only by the unconfigured types, so asking for one of them is a runtime error
        // rather than a blank dialog.
        throw new RuntimeException("Dialog type " + dt + " is not supported");
    }
}
