/*
 * Shows the backup content choices as a checkbox list whose SettingsAdapter edits a clone of
 * GProp.currentSyncProfile. On Back, the clone's selected-items mask is compared with the stored
 * one. If the masks differ, a confirm dialog can start a SaveSettings transaction with that mask.
 * This activity is the transaction's connection listener, so its start, end, error and abort
 * callbacks show and remove the progress dialog and decide whether the screen closes.
 * currentBitMasks carries the mask from the Back handler to the confirm dialog.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.Protocol.AbstractTransaction;
import com.galravo.backup.Protocol.SaveSettings;
import com.galravo.backup.R;

import java.util.logging.Level;

/**
 * The class displays the screen with the backup content settings
 */
public class SettingsActivity extends AbstractActivity  implements AdapterView.OnItemClickListener, AbstractTransaction.IConnection{
    /**
     * Dialog ids for onCreateDialog; they share one switch with
     * C.DIALOG_CRITICAL_CONNECTION_ERROR, so an equal value would be a duplicate case label and
     * fail to compile.
     */
    private final static int DIALOG_SAVING_CHANGES = 100;
    private final static int DIALOG_UNCHENGABLE = 101;
    private final static int DIALOG_CONFIRM_SAVE_SETTINGS = 102;
    private ListView listView;
    private SettingsAdapter settingsAdapter;
    private SaveSettings saveSettings;
    /**
     * Selected-items mask captured when Back is pressed; it stays -1 until then and is what
     * SaveSettings receives on confirmation.
     */
    private int currentBitMasks = -1;
    private boolean isSaveSettingsInProgress = false;
    /**
     * Creates the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        	
        	// When the low-memory close indicator is set, setup stops here and listView and
        	// settingsAdapter are left null.
        	if (GProp.low_memory_application_close_indicated())
        		return;
        		
            setContentView(R.layout.settings_list);

            listView = (ListView) findViewById(R.id.settingsListView);
            // false picks the list row layout; this constructor passes no SMS handler, so SMS or
            // MMS check changes are never intercepted on this screen.
            settingsAdapter = new SettingsAdapter(this, DBconstans.BackupActionType.Backup, false);
            listView.setAdapter(settingsAdapter);
            // Item clicks go to the adapter, which toggles the row's checkbox only when it is
            // enabled.
            listView.setOnItemClickListener(settingsAdapter);
            header_subtitle_TextView.setText(R.string.Backup_settings);
            // If no visible item is enabled there is nothing to edit, so an info dialog is shown
            // that closes the screen on OK or cancel.
            if (!settingsAdapter.isAtLeastOneEnabled())
            	showDialogNoThrow(DIALOG_UNCHENGABLE);
        } catch (Exception e) {
            // Any setup failure is logged and the screen is closed instead of being shown half
            // built.
            BackupLog.log(Level.SEVERE, "Exception upon creation", e);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // The row view's tag is the SettingsViewHolder set in SettingsAdapter.getView.
        SettingsAdapter.SettingsViewHolder vHolder = (SettingsAdapter.SettingsViewHolder)arg1.getTag();
        if (vHolder.chBox.isEnabled())
            vHolder.chBox.setChecked(!vHolder.chBox.isChecked());
    }
    
    /**
     * Listens when "BACK" key is pressed, and back buttons clicked
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only Back is intercepted, and only while isSaveSettingsInProgress is false; other keys
    	// go to the base class.
    	if (keyCode == KeyEvent.KEYCODE_BACK && !isSaveSettingsInProgress) {
    		// If items are toggled on and then off again, the mask equals the stored one, so the
    		// screen closes without asking to save.
    		currentBitMasks = settingsAdapter.getTmpProfile().getSelectedItemsBitMask(DBconstans.BackupActionType.Backup, true);
    		if (currentBitMasks != GProp.appProperties.selectedItemsBitMask_Backup)
    			showDialogNoThrow(DIALOG_CONFIRM_SAVE_SETTINGS);
    		else
    			finish();
    		// Returning true consumes Back so the default handling does not also finish the
    		// activity.
    		return true;
    	}
    	
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onConnectionStart(AbstractTransaction trans) {
		// The progress dialog is not cancelable, so it stays until the end, error or abort
		// callback removes it.
		showDialogNoThrow(DIALOG_SAVING_CHANGES);
	}

	@Override
	public void onConnectionEnd(AbstractTransaction trans) {
		isSaveSettingsInProgress = false;
		// Both the saving and the canceling dialogs are removed, because either may be showing,
		// and then the screen closes after a completed save.
		removeDialogNoThrow(DIALOG_SAVING_CHANGES);
        removeDialogNoThrow(C.DIALOG_CANCELING);
        finish();
	}

	@Override
	public void onConnectionError(AbstractTransaction trans, Exception e) {
		removeDialogNoThrow(DIALOG_SAVING_CHANGES);
        removeDialogNoThrow(C.DIALOG_CANCELING);
        // After an error the screen stays open; the warning's button is what closes it.
        showDialogNoThrow(C.DIALOG_CRITICAL_CONNECTION_ERROR);
        isSaveSettingsInProgress = false;
	}

	@Override
	public void onConnectionAborted(AbstractTransaction trans) {
		isSaveSettingsInProgress = false;
		removeDialogNoThrow(DIALOG_SAVING_CHANGES);
		removeDialogNoThrow(C.DIALOG_CANCELING);
		// After an abort, the new adapter clones GProp.currentSyncProfile again, which drops the
		// edits held in the old adapter's clone.
		listView.setAdapter(settingsAdapter = new SettingsAdapter(this, DBconstans.BackupActionType.Backup, false));
	}
	
    /**
     * Creates dialogs with a messages of erroneous data
     *
     * @param id - the ID of the dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        BackupDialog dialog;
        switch (id) {
        
        case DIALOG_SAVING_CHANGES:
    		// Progress dialog built with the builder and made non-cancelable so it cannot be
    		// dismissed during the save.
    		return new BackupDialog.Builder(DIALOG_SAVING_CHANGES).setDialogType(BackupDialog.DialogType.PROGRESS_INDETERMINATE).setCancelable(false).setBodyTextViewData(R.string.Saving_settings).build(this);
    		
        case DIALOG_UNCHENGABLE:
        	// OK and cancel both close the screen, since there is nothing the user can change.
        	dialog = new BackupDialog(this, BackupDialog.DialogType.INFO, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					finish();
				}
        	});
        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog)
				{
					finish();
				}});
        	dialog.setMessage("No settings available");
        	return dialog;
        	
        case DIALOG_CONFIRM_SAVE_SETTINGS:
        	dialog = new BackupDialog(this, BackupDialog.DialogType.CONFIRM, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Positive starts the save with the mask captured on Back and keeps the screen
					// open for the transaction callbacks; any other button closes without saving.
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						saveSettings = new SaveSettings(SettingsActivity.this, DBconstans.BackupActionType.Backup, currentBitMasks);
						saveSettings.connect();
						dialog.dismiss();
					}
					else
						finish();
				}
        	}, new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}});
        	dialog.setTitle(R.string.DIALOG_TITLE_CONFIRM_SAVE_SETTINGS);
        	dialog.setMessage(R.string.DIALOG_MESSAGE_CONFIRM_SAVE_SETTINGS);
        	
        	return dialog;

        case C.DIALOG_CRITICAL_CONNECTION_ERROR:
        	// The only button closes the screen, so after a failed save the edits are not retried
        	// from here.
        	dialog = new BackupDialog(this, BackupDialog.DialogType.WARNING, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
        	});        	
        	dialog.setMessage(getText(R.string.Could_not_save_changes));
        	return dialog;
        }
        // Ids not handled here go to AbstractActivity.
        return super.onCreateDialog(id);
    }
}
