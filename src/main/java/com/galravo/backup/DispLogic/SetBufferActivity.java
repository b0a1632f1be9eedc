package com.galravo.backup.DispLogic;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;

import java.util.logging.Level;

/**
 * Answers ACTION_SET_BUFFER from the network settings (PELE): a dialog whose check box chooses the
 * small file buffer for uploads and downloads. Accept stores the choice; the screen has no view of
 * its own and closes with the dialog.
 */
public class SetBufferActivity extends Activity {
    private boolean isSmallBuffer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            isSmallBuffer = GProp.pProvisioning.isToUseSmallBufferSize();
            new BackupDialog.Builder()
                    .setTitleTextViewData(R.string.SetBuffer_DIALOG_TITLE)
                    .setBodyTextViewData(R.string.SetBuffer_DIALOG_MESSAGE)
                    .setTbSaveChangesData(R.string.SetBuffer_SMALL_BUFFER)
                    .setChbSaveChangesData(isSmallBuffer)
                    .setChbCheckListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            isSmallBuffer = isChecked;
                        }
                    })
                    .setPositiveButtonData(R.string.Accept)
                    .setNegativeButtonData(R.string.Cancel)
                    .setClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                GProp.pProvisioning.setUseSmallBufferSize(isSmallBuffer);
                            }
                            finish();
                        }
                    })
                    .setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .build(this).show();
        } catch (Exception e) {
            BackupLog.log(Level.SEVERE, "Unable to show the buffer settings", e);
            finish();
        }
    }
}
