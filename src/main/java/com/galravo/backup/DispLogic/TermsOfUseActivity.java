/*
 * Shows the terms of use: after the parent screen is set up, it replaces the subtitle and starts a
 * Terms_of_use transaction. Its callbacks show a wait dialog while connecting, put the response
 * into the text list on success, and on error show a critical dialog that closes the activity.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.Protocol.AbstractTransaction;
import com.galravo.backup.Protocol.Terms_of_use;
import com.galravo.backup.R;

public class TermsOfUseActivity extends SimpleTextualActivity {

	private Handler handler;
	private Terms_of_use terms_of_use;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before starting the request when a low-memory close has been flagged.
		if (GProp.low_memory_application_close_indicated()) return;
		header_subtitle_TextView.setText(R.string.Terms_of_Use);

		terms_of_use = new Terms_of_use(	new AbstractTransaction.IConnection() {

			@Override
			public void onConnectionStart(AbstractTransaction source) {
				showDialogNoThrow(C.DIALOG_PLEASE_WAIT);
			}

			@Override
			public void onConnectionEnd(AbstractTransaction source) {
				removeDialogNoThrow(C.DIALOG_PLEASE_WAIT);
				// A null response leaves the list as it was, since setBodyText ignores null.
				setBodyText(terms_of_use.getResponceString());
			}

			@Override
			public void onConnectionError(AbstractTransaction source, Exception exception) {
				removeDialogNoThrow(C.DIALOG_PLEASE_WAIT);
				showDialogNoThrow(C.DIALOG_CRITICAL_CONNECTION_ERROR);
			}

			@Override
			public void onConnectionAborted(AbstractTransaction source) {
				removeDialogNoThrow(C.DIALOG_PLEASE_WAIT);
				// An abort shows only an info message; the activity is not closed here.
				doInfoDialog(R.string.DIALOG_MESSAGE_OPERATION_ABORTED);
			}
		}
		);

		// Started only after the callbacks are attached, so each connection event reaches them.
		terms_of_use.connect();

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case C.DIALOG_CRITICAL_CONNECTION_ERROR:
			// Pressing the dialog button or cancelling the dialog both finish the activity.
			BackupDialog dialog = new BackupDialog(this, BackupDialog.DialogType.CRITICAL, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish(); 
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();

				}
			});
			dialog.setMessage(R.string.Procedure_failure);
			return dialog;
		}

		// Every other dialog id is built by the parent class.
		return super.onCreateDialog(id);
	}

}
