/*
 * Shows help: fetches a menu of topics through a Helper transaction and lists it, and on a click
 * fetches that topic's text and opens it in SimpleTextualActivity. The activity is the Helper's
 * connection listener. onConnectionStart shows a progress dialog, onConnectionEnd acts on the
 * Helper's state, and the error and abort callbacks replace the progress dialog with an error
 * dialog or a canceling dialog. One Helper instance serves every request; only its key value
 * changes before each connect.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.Protocol.AbstractTransaction;
import com.galravo.backup.Protocol.Helper;
import com.galravo.backup.R;

import java.util.logging.Level;

public class HelpActivity extends AbstractActivity 
		implements AdapterView.OnItemClickListener, AbstractTransaction.IConnection<Helper > {

	private ListView lView;
	/**
	 * Created in onCreate and reused for every request, so it must exist before any list click.
	 */
	private Helper helper;

	private static final int DIALOG_IN_PROGRESS = 0;
	private static final int DIALOG_HELP_TEXT 	= 1;
	private static final int DIALOG_HELP_ERROR 	= 2;
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		try
		{
			// Returns before any layout or Helper is set up, which leaves lView and helper null.
			if (GProp.low_memory_application_close_indicated()) return;

			setContentView(R.layout.main);
			
			lView = (ListView)findViewById(R.id.mainListView);
			lView.setOnItemClickListener(this);
			
			header_subtitle_TextView.setText(R.string.Help);
			
			helper = new Helper(this);
			// The first connect has no key set; its reply is handled in onConnectionEnd according
			// to the Helper's state.
			helper.connect();
			
		} catch (Exception e) {
			// Any setup failure is logged and closes the activity.
			BackupLog.log(Level.SEVERE,"Exception upon creation",e);
			this.finish();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View view, int pos, long arg3) 
	{
		// onCreateDialog caches dialogs by id, and the text dialog copies the helper's response
		// when it is created, so it is removed before a new request.
		removeDialogNoThrow(DIALOG_HELP_TEXT);
		// List positions start at 0 and keys start at 1: the third row, pos 2, sends key 3.
		helper.setKey_value(pos + 1);
		helper.connect();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) 
		{
		case DIALOG_IN_PROGRESS: 
		{
			BackupDialog d = new BackupDialog(this,BackupDialog.DialogType.PROGRESS_INDETERMINATE,null);
			d.setMessage(R.string.Downloading_info);
			// Not cancelable, so the user cannot dismiss it while a request is running.
			d.setCancelable(false);
			return d;
		}
		case DIALOG_HELP_TEXT:
			Dialog d = new Dialog(this, android.R.style.Theme_Panel);
			d.setContentView(R.layout.simple_textual);
			setText((TextView)d.findViewById(R.id.simpleTextual_textView), helper.getResponseString()); 
			return d;
		case DIALOG_HELP_ERROR:
			// Both the button and cancelling close the whole activity, since help cannot continue
			// after this failure.
			BackupDialog dd = new BackupDialog(this,BackupDialog.DialogType.CRITICAL,new 
					DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog,int which) {
							HelpActivity.this.finish();
						}
					}
					);			
				dd.setOnCancelListener(
						new DialogInterface.OnCancelListener() 
						{
							@Override
							public void onCancel(DialogInterface dialog) {
								HelpActivity.this.finish();
							}
						}
					);
				dd.setMessage(R.string.Procedure_failure);
				return dd;
		default:
			return super.onCreateDialog(id);
		}
	}
	
	//****************************
	// Protocol event listeners **
	//****************************

	
	@Override
	public void onConnectionStart(Helper instance) {
		showDialogNoThrow(DIALOG_IN_PROGRESS);
	}

	@Override
	public void onConnectionEnd(Helper instance) {
		// Only a valid response is processed, and only the MENU and DATA states act.
		if(instance.getServerResponse() == AbstractTransaction.ServerResponse.VALID_RESPONCE){
			switch (instance.getState()) {
			case Helper.MENU: // help menu received
				removeDialogNoThrow(DIALOG_IN_PROGRESS);
				BDArrayAdapter adapter = new BDArrayAdapter(this, 
						R.layout.simple_text_record,
						instance.getMenuList());
				lView.setAdapter(adapter);
				break;
			case Helper.DATA: // help text received
				removeDialogNoThrow(DIALOG_IN_PROGRESS);
				//Show textual
				Intent intent = new Intent(HelpActivity.this, SimpleTextualActivity.class);
				String txtStr = instance.getResponseString();
				// TextUtils.isEmpty also guards null, so a null response is passed on as a null
				// extra instead of being trimmed.
				if(!TextUtils.isEmpty(txtStr)){
					txtStr = txtStr.trim();
				}
			    intent.putExtra("IN_DATA_STRING", txtStr);
			    intent.putExtra("IN_DATA_SUBTITLE", getText(R.string.Help));
			    startActivity(intent);
				break;

			default:
				break;
			}
		}else{
			// Any response other than VALID_RESPONCE shows the connection error dialog in place of
			// the content.
			showDialogNoThrow(C.DIALOG_CONNECTION_ERROR);
			return;
		}
		

		
	}

	@Override
	public void onConnectionError(Helper instance, Exception e) {
		// The progress dialog is removed first so the error dialog does not stack on top of it.
		removeDialogNoThrow(DIALOG_IN_PROGRESS);
		showDialogNoThrow(DIALOG_HELP_ERROR);
	}

	@Override
	public void onConnectionAborted(Helper instance) {
		removeDialogNoThrow(DIALOG_IN_PROGRESS);
		showDialogNoThrow(C.DIALOG_CANCELING);
	}

}
