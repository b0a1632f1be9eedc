/*
 * Lets the user choose which content types to back up, then either saves that choice and opens the
 * cloud view, or saves it and starts a backup. Both buttons first read the selection from
 * SettingsAdapter into the currentBitMasks bit mask. The save path goes through a confirmation
 * dialog and a SaveSettings transaction whose callbacks are this activity's IConnection methods.
 * The backup path runs prepareForBackup's chain of warnings, index 0 then 1, and ends in
 * startBackup, which saves the profile with its own listener before calling the base startBackup.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.SnapShot.SnapShot;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.Protocol.AbstractTransaction;
import com.galravo.backup.Protocol.SaveSettings;
import com.galravo.backup.R;

import java.util.logging.Level;

public class PSettingsActivity extends AbstractActivity implements AdapterView.OnItemClickListener, AbstractTransaction.IConnection {
	private ListView listView;
	private SettingsAdapter settingsAdapter;
	
	/**
	 * Bit mask of the selected content types, read from the adapter before each save or backup
	 * step that uses it.
	 */
	private int currentBitMasks = 0;
	private static final int DIALOG_UNCHENGABLE = 101;
	private boolean isSaveSettingsInProgress = false;
	private static final int DIALOG_CONFIRM_SAVE_SETTINGS = 102;
	private static final int DIALOG_SAVING_CHANGES = 100; 
	
	@Override
	public void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		
		// Returns without a layout if the low-memory close flag is set.
		if (GProp.low_memory_application_close_indicated())
			return;
		setContentView(R.layout.p_settings);
		
		header_subtitle_TextView.setVisibility(View.GONE);
		
		findViewById(R.id.p_settings_btn_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finishAndSaveSettingsLocally();
			}
			
			});
		findViewById(R.id.p_settings_btn_backup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Clears DispManager.mainActivity before the chain starts. A failure while
					// reading the mask leaves the previous value, and the chain still runs.
					DispManager.mainActivity = null;
					currentBitMasks = settingsAdapter.getTmpProfile().getSelectedItemsBitMask(DBconstans.BackupActionType.Backup, true);
				}catch(Exception ex) {}
				prepareForBackup(0);
			}
		});
		
		listView = (ListView) this.findViewById(R.id.psettings_list);
		settingsAdapter = new SettingsAdapter(this, DBconstans.BackupActionType.Backup, false);
		listView.setAdapter(settingsAdapter);
		listView.setOnItemClickListener(settingsAdapter);

		header_subtitle_TextView.setText(R.string.Backup_settings);
		
		// With no enabled row there is nothing to change, so an info dialog appears whose button
		// or cancel closes the activity.
		if(!settingsAdapter.isAtLeastOneEnabled()) {
			showDialogNoThrow(DIALOG_UNCHENGABLE);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
		// Rows carry their SettingsViewHolder as tag; a tap toggles the check box only when it is
		// enabled.
		SettingsAdapter.SettingsViewHolder viewHolder = (SettingsAdapter.SettingsViewHolder) view.getTag();
		
		if(viewHolder.chBox.isEnabled()) {
			viewHolder.chBox.setChecked(!viewHolder.chBox.isChecked());
		}
	}

	/**
	 * Captures the selection and asks for confirmation; the save itself starts from that dialog's
	 * positive button. Always returns true.
	 */
	public boolean finishAndSaveSettingsLocally() {
		currentBitMasks = settingsAdapter.getTmpProfile().getSelectedItemsBitMask(DBconstans.BackupActionType.Backup, true);
        
	    showDialogNoThrow(DIALOG_CONFIRM_SAVE_SETTINGS);
		return true;
	}

	@Override
	public void onConnectionStart(AbstractTransaction t) {
		showDialogNoThrow(DIALOG_SAVING_CHANGES);
	}

	@Override
	public void onConnectionEnd(AbstractTransaction t) {
		// After a successful save, opens the cloud view for mobile image snapshots, passing the
		// enum ordinals as extras, and closes this screen.
		isSaveSettingsInProgress = false;
		removeDialogNoThrow(DIALOG_SAVING_CHANGES);
		removeDialogNoThrow(C.DIALOG_CANCELING);
		//show mobile photos
		Intent intent = new Intent("com.galravo.backup.CloudView");
		intent.putExtra("EXTRA_SNAPSHOT_TYPE" , SnapShot.Type.MOBILE.ordinal());
		intent.putExtra("EXTRA_SNAPSHOT_CONTENT_TYPE" , DBconstans.ContentType.Image_File.ordinal());
		startActivity(intent);
        finish();
	}

	@Override
	public void onConnectionError(AbstractTransaction t, Exception e) {
		removeDialogNoThrow(DIALOG_SAVING_CHANGES);
		removeDialogNoThrow(C.DIALOG_CANCELING);
		// The error dialog's button closes the activity.
		showDialogNoThrow(C.DIALOG_CRITICAL_CONNECTION_ERROR);
        isSaveSettingsInProgress = false;
	}

	@Override
	public void onConnectionAborted(AbstractTransaction t) {
		isSaveSettingsInProgress = false;
		removeDialogNoThrow(DIALOG_SAVING_CHANGES);
		removeDialogNoThrow(C.DIALOG_CANCELING);
		// A fresh adapter replaces the one holding the edited selection, so the list is rebuilt
		// without the unsaved changes.
		listView.setAdapter(settingsAdapter = new SettingsAdapter(this, DBconstans.BackupActionType.Backup, false));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_SAVING_CHANGES:
        	// Non-cancelable spinners cover the running save; the connection callbacks remove
        	// them.
        	dialog = new BackupDialog.Builder(DIALOG_SAVING_CHANGES)
									.setDialogType(BackupDialog.DialogType.PROGRESS_INDETERMINATE)
						            .setCancelable(false)
									.setBodyTextViewData(R.string.Saving_settings)
			                		.build(this);
	        break;
	        
        case C.DIALOG_SAVING_BACKUP_PROFILE:
        	dialog = new BackupDialog.Builder(C.DIALOG_SAVING_BACKUP_PROFILE)
									.setDialogType(BackupDialog.DialogType.PROGRESS_INDETERMINATE)
						            .setCancelable(false)
									.setBodyTextViewData(R.string.Please_wait)
			                		.build(this);
	        break;
	        
        case C.DIALOG_CRITICAL_CONNECTION_ERROR:
    		BackupDialog alertDialog = new BackupDialog(this, BackupDialog.DialogType.WARNING, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(final DialogInterface dialog, final int id) {
    				finish();
    			}
    		});

    		alertDialog.setMessage(getText(R.string.Could_not_save_changes));
    		dialog = alertDialog;
        	break;
        	
        case DIALOG_CONFIRM_SAVE_SETTINGS:
        	BackupDialog customDialog = new BackupDialog(this, BackupDialog.DialogType.CONFIRM, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(final DialogInterface dialog, final int id) {
    				// The outcome of the save arrives through this activity's IConnection
    				// callbacks. The negative button or a cancel closes the screen without saving.
    				switch (id) {
    				case DialogInterface.BUTTON_POSITIVE:
    					//Save Settings to Preferences using Protocol
			        	new SaveSettings(PSettingsActivity.this, DBconstans.BackupActionType.Backup, currentBitMasks).connect();
			
			        	dialog.dismiss();
						break;

					default:
						finish();
						break;
					}
    			}
    		}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface arg0) {
					finish();
				}
			});

        	customDialog.setTitle(R.string.DIALOG_TITLE_CONFIRM_SAVE_SETTINGS);
        	customDialog.setMessage(R.string.DIALOG_MESSAGE_CONFIRM_SAVE_SETTINGS);
        	dialog =  customDialog;
			break;
			
        case DIALOG_UNCHENGABLE:
			BackupDialog alertDialog2 = new BackupDialog(this, BackupDialog.DialogType.INFO, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(final DialogInterface dialog, final int id) {
    				finish();
    			}
    		});
			
			alertDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			
			alertDialog2.setMessage("No settings available");
			dialog = alertDialog2;
			break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
        }
        return dialog;
	}
	

	@Override
	protected void startBackup() {
		// The mask is read again here; an empty selection returns without saving or starting a
		// backup.
		currentBitMasks = settingsAdapter.getTmpProfile().getSelectedItemsBitMask(DBconstans.BackupActionType.Backup, true);
		if(currentBitMasks == 0) {
			return;
		}
		// A separate listener is used so that success continues into the base startBackup instead
		// of opening the cloud view.
		SaveSettings saveSettings = new SaveSettings(new AbstractTransaction.IConnection() {

			@Override
			public void onConnectionStart(AbstractTransaction t) {
				showDialogNoThrow(C.DIALOG_SAVING_BACKUP_PROFILE);
			}

			@Override
			public void onConnectionEnd(AbstractTransaction t) {
				// The base startBackup runs first; only then are the pre-backup and saving dialogs
				// removed.
				PSettingsActivity.super.startBackup();
				try {
					removeDialogNoThrow(C.DIALOG_PRE_BACKUP);
				}catch(Exception ex) {}
				removeDialogsNoThrow();			
			}

			@Override
			public void onConnectionError(AbstractTransaction t, Exception ex) {
				removeDialogsNoThrow();
				showDialogNoThrow(C.DIALOG_CRITICAL_CONNECTION_ERROR);
			}

			@Override
			public void onConnectionAborted(AbstractTransaction t) {
				removeDialogsNoThrow();
			}
			
			private void removeDialogsNoThrow() {
				try {
					removeDialogNoThrow(C.DIALOG_SAVING_BACKUP_PROFILE);
				}catch(Exception e) {}
				try {
					removeDialogNoThrow(C.DIALOG_CANCELING);
				}catch(Exception e) {}
			}
		}, DBconstans.BackupActionType.Backup, currentBitMasks);

		saveSettings.connect();
	}

	/**
	 * Runs the pre-backup checks as a chain by index. 0 is the File warning, 1 the mobile-data
	 * check, and any higher index calls startBackup. Each step either shows a dialog whose
	 * continue action calls the next index or calls it directly, so a dismissed dialog ends the
	 * chain. Example: with File unselected, indexes 0 and 1 pass straight through to startBackup.
	 */
	private void prepareForBackup(final int index) {
		switch (index) {
		case 0:
			// warn about electric charges if files are checked
			if((currentBitMasks & DBconstans.ContentType.File.bitWise) != 0 && GProp.appProperties.showMediaElectricWarning) {
	            final BackupDialog dlgElect;
				// Cancelling only dismisses, which ends the chain without a backup.
				dlgElect =  new BackupDialog(this, BackupDialog.DialogType.INFO, null, new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                    try{
	                    	dialog.dismiss();
	                    }catch(Exception exc){
	                    }
	                }});
	            
	            final DialogInterface.OnClickListener onClickElectric = new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    try{
	                        dialog.dismiss();
	                    }catch(Exception exc){
	                    }
	                    // The check box starts checked, so by default continuing hides this
	                    // warning on later backups; the choice is persisted before moving on.
	                    GProp.appProperties.showMediaElectricWarning = !dlgElect.isChecked();
	                    GProp.WriteProperties();
	        
	                    prepareForBackup(index + 1);
	                }};
	            
	                dlgElect.setOnClickListener(onClickElectric);
	                dlgElect.setMessage(R.string.DIALOG_MEDIA_ELECTRIC_WARNING_MGS); 
	            	dlgElect.setCheckBoxMessage(R.string.HIDE_THIS_MESSAGE);
	            	dlgElect.setButtonText(Dialog.BUTTON_POSITIVE, R.string.Continue);
	            	dlgElect.setChecked(true);
				dlgElect.show();
			}else {
				prepareForBackup(index + 1);
			}
			
			break;
		case 1:
			final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo network = cm.getActiveNetworkInfo();
		    
	    	// Asks only when File is selected, mobile backup is not already accepted, and a
	    	// non-Wi-Fi network is active. With no active network the chain passes straight on.
	    	if((currentBitMasks & DBconstans.ContentType.File.bitWise) != 0 && !GProp.appProperties.isToAcceptMediaBackupAndRestoreUpon3GConnection
					&& network != null && network.getType() != ConnectivityManager.TYPE_WIFI) {
		    	try{
		    		// A connected network that is neither Wi-Fi nor mobile shows no dialog and
		    		// stops the chain.
		    		if(network.getType() == ConnectivityManager.TYPE_MOBILE) {
						new BackupDialog.Builder(C.DIALOG_DO_BACKUP_MEDIA_WITH_MOBILE_CONNECTION)
			        		.setTitleTextViewData(R.string.DIALOG_TITLE_BACKUP_MEDIA_3G)
			        		.setBodyTextViewData(R.string.DIALOG_MESSAGE_BACKUP_MEDIA_3G)
			        		.setPositiveButtonData(R.string.Accept)
			        		.setNegativeButtonData(R.string.Cancel)
			        		.setClickListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									switch (which) {
									case Dialog.BUTTON_POSITIVE:
										// Only Accept continues; Cancel or back leaves the chain
										// stopped.
										prepareForBackup(index + 1);
										break;
									}
								}
							})
			        		.setCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
								}
							}).build(PSettingsActivity.this).show();
		    		}
			        
		        }catch(Exception dex){
		        	// A failure to build the dialog is logged, and the chain stops without a
		        	// backup.
		        	BackupLog.log(Level.SEVERE, "Unable to show warning of large amount backup content", dex);
		        }
	    	} else {
	    		prepareForBackup(index + 1);
	    	}
			
			break;

		default:
			startBackup();
			break;
		}
	}
}
