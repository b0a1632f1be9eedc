/*
 * Shows agreement text with Back, Terms of Use and Accept buttons. Accepting starts a
 * Pim_Agreement transaction that reports back through the IConnection callbacks. A wait dialog
 * covers the exchange, success ends the activity with RESULT_OK, and an error leaves it open with
 * a critical connection-error dialog.
 */
package com.galravo.backup.DispLogic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galravo.backup.Protocol.AbstractTransaction;
import com.galravo.backup.Protocol.Pim_Agreement;
import com.galravo.backup.R;

public class Pim_Activity extends SimpleTextualActivity implements View.OnClickListener, AbstractTransaction.IConnection {
	
	private Pim_Agreement pAgree;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setText(R.string.Back);
		leftButton.setOnClickListener(this);
		middleButton.setVisibility(View.VISIBLE);
		middleButton.setText(R.string.Terms_of_Use);
		middleButton.setOnClickListener(this);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(R.string.Accept);
		rightButton.setOnClickListener(this);
    	setBodyText((String) getText(R.string.Pim_Media_Agreement));
    }

	@Override
	public void onClick(View v) {
		super.onClick(v,false);
    	if (v == leftButton) {
    		finish();
    	} else if (v == rightButton) {
    		// Kept in a field for the length of the exchange, with this activity as its listener.
    		pAgree =  new Pim_Agreement(this);
    		pAgree.connect();
    	} else if (v == middleButton) {
    		Intent termsIntent = new Intent(this, TermsOfUseActivity.class);
    		startActivity(termsIntent);
    	} 
	}

	@Override
	public void onConnectionStart(AbstractTransaction abstractTransaction) {
		showDialogNoThrow(C.DIALOG_PLEASE_WAIT);
		
	}

	@Override
	public void onConnectionEnd(AbstractTransaction abstractTransaction) {
		dismissDialogNoThrow(C.DIALOG_PLEASE_WAIT);
		setResult(RESULT_OK);
		finish();
		
	}

	@Override
	public void onConnectionError(AbstractTransaction abstractTransaction, Exception exception) {
		dismissDialogNoThrow(C.DIALOG_PLEASE_WAIT);
		showDialogNoThrow(C.DIALOG_CRITICAL_CONNECTION_ERROR);
	}

	/**
	 * An abort changes nothing on screen and leaves the activity open.
	 */
	@Override
	public void onConnectionAborted(AbstractTransaction abstractTransaction) {
		//nothing to do - supress 'connection aborted message'
		
	}

}
