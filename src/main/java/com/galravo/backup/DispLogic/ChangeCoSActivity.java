/*
 * Lets the user pick a CoS fetched from the server and sign up for it. onCreate builds one
 * CosTransaction with this activity as its listener and connects. The transaction reports back
 * through the IConnection callbacks, and onConnectionEnd branches on the transaction's current
 * state to either fill the list or handle the sign-up result. Tapping accept in a ChangeCoSAdapter
 * row comes back through acceptedCos, which reuses the same transaction with a new state and
 * connects again.
 */
package com.galravo.backup.DispLogic;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.CoS;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.Protocol.AbstractTransaction;
import com.galravo.backup.Protocol.CosTransaction;
import com.galravo.backup.R;

import java.util.logging.Level;

public class ChangeCoSActivity extends AbstractActivity
		implements
			AbstractTransaction.IConnection<CosTransaction>,
			ChangeCoSAdapter.IAcceptEvent {
	/**
	 * One transaction serves the list fetch and every sign-up attempt; its current state decides
	 * which branch of onConnectionEnd runs.
	 */
	private CosTransaction mCosManagement = null;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the app is being closed for low memory, all setup is skipped, so the activity has
		// neither content nor a transaction.
		if (GProp.low_memory_application_close_indicated())
			return;

        try {
			setContentView(R.layout.expandable_list);

			// The transaction calls back into this activity, so it must exist before connect()
			// starts the exchange.
			mCosManagement = new CosTransaction(this);
			mCosManagement.connect();
        } catch (final Exception e) {
        	// Any setup failure is logged and the activity closes instead of showing an empty
        	// screen.
        	BackupLog.log(Level.SEVERE, "Exception upon creation", e);
        	finish();
        }
	}

	public void onConnectionStart(CosTransaction cosManagement) {
		showDialogNoThrow(C.DIALOG_PLEASE_WAIT);
	}

	public void onConnectionEnd(final CosTransaction cosManagement) {
		removeDialogNoThrow(C.DIALOG_PLEASE_WAIT);

		// The state is the one in force at the last connect(): the initial fetch, or the value set
		// by acceptedCos or by the agreement dialog.
		switch (cosManagement.getCurrentState()) {
			case GET_COS_LIST : {
				final TextView view = (TextView) findViewById(R.id.textView_mainListEmpty);
				if (cosManagement.getCosList().size() > 0) {
					final ExpandableListView ecos2 = (ExpandableListView) findViewById(R.id.expandableListView);
					ecos2.setAdapter(new ChangeCoSAdapter(ChangeCoSActivity.this,
							ChangeCoSActivity.this, cosManagement.getCosList()));
					ecos2.setVisibility(ExpandableListView.VISIBLE);

					// The single group is expanded automatically only when the provider setting is
					// on and the list holds exactly one CoS, so its details show without a tap.
					if (GProp.ProviderSetting.isToExpandFirstViewInCosList())
						if (cosManagement.getCosList().size() == 1)
							ecos2.expandGroup(0);

					view.setVisibility(TextView.GONE);
				} else {
					view.setVisibility(TextView.VISIBLE);
					view.setText(R.string.COS_LIST_IS_EMPTY);
				}
				break;
			}

			case SIGN_FOR_COS :
			case SIGN_FOR_COS_AND_AGREE : {
				if (cosManagement.isServerStatusSuccess()) {
					// On success the chosen CoS is stored through authenticatorBinder before the
					// confirmation dialog; either OK or cancel then closes the activity.
					authenticatorBinder.setCurrentCoS(cosManagement
							.getSelectedCos());

					showDialogNoThrow(
							new BackupDialog.Builder(C.DIALOG_INFO)
									.setTitleTextViewData(
											R.string.DIALOG_TITLE_SIGNED_TO_COS)
									.setBodyTextViewData(
											R.string.DIALOG_MESSAGE_SIGNED_TO_COS)
									.setCancelListener(
											new DialogInterface.OnCancelListener() {
												public void onCancel(
														DialogInterface dialog) {
													finish();
												}
											})
									.setPositiveButtonData(R.string.OK)
									.setClickListener(
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											})
					);
				} else {
					// A failed sign-up that needs the agreement shows it; accepting moves to
					// SIGN_FOR_COS_AND_AGREE and reconnects, so the reply comes back into this
					// same case.
					if (cosManagement.isToShowAgreement()) {
						doAgreementDialog(cosManagement.getAgreementText(),
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int which) {
										if (DialogInterface.BUTTON_POSITIVE == which){
											cosManagement
													.setCurrentState(CosTransaction.CommandState.SIGN_FOR_COS_AND_AGREE);
											cosManagement.connect();
										}else {
											dismissDialogNoThrow(C.DIALOG_AGREEMENT);
										}
									}
								},
								new DialogInterface.OnCancelListener() {

									public void onCancel(DialogInterface dialog) {
										dismissDialogNoThrow(C.DIALOG_AGREEMENT);
									}
								});
					} else {
						// The dialog cannot be cancelled, so the only way out is its button, which
						// finishes the activity.
						showDialogNoThrow(
								new BackupDialog.Builder(C.DIALOG_CRITICAL)
										.setCancelable(false)
										.setDialogType(BackupDialog.DialogType.CRITICAL)
										.setTitleTextViewData(
												R.string.DIALOG_TITLE_SIGNED_TO_COS)
										.setBodyTextViewData(
												R.string.Procedure_failure)
										.setClickListener(
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														finish();
													}
												})
						);
					}
				}
				break;
			}
		}
	}

	public void onConnectionError(CosTransaction cosManagement, Exception e) {
		dismissDialogNoThrow(C.DIALOG_PLEASE_WAIT);

		// Both cancel and click finish the activity, because the screen cannot go on without the
		// server reply.
		doCriticalErrorDialog(R.string.Procedure_failure,
				new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						finish();
					}
				},
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {
						finish();
					}
				});
	}

	/**
	 * An aborted transaction only drops the wait dialog and leaves the screen as it was.
	 */
	public void onConnectionAborted(CosTransaction cosManagement) {
		dismissDialogNoThrow(C.DIALOG_PLEASE_WAIT);
	}

	public void acceptedCos(CoS cos) {
		// The state and the selection must be set before connect() so that onConnectionEnd handles
		// the reply as a sign-up for this CoS.
		mCosManagement.setCurrentState(CosTransaction.CommandState.SIGN_FOR_COS);
		mCosManagement.setSelectedCos(cos);
		mCosManagement.connect();
	}
}
