/*
 * Lets the user choose media files of one content type for backup. The content type and backup
 * action type come from the intent extras. Audio is shown in a list and every other type in a
 * grid, both backed by a MediaFileSelection2Adapter over the VItemCollection that GProp.monitor
 * returns for that type. The adapter reports selection-mode changes and selection counts through
 * mICallBack, which rewrites the header. Back presses first leave selection mode. Starting the
 * backup passes through an optional mobile-connection dialog and then an optional electric warning
 * dialog, and ends with result 101 and finish().
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans.BackupActionType;
import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppData.Vitems.VItemCollection;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;
import com.galravo.backup.utils.Utils;
import com.galravo.backup.utils.Utils2;

import java.util.logging.Level;

public class MediaFileSelector2Activity extends AbstractActivity
{
	/**
	 * Dialog ids used with showDialogNoThrow and resolved in onCreateDialog; both are matched in
	 * the same switch as C.DIALOG_DO_MEDIA_BACKUP_MEDIA_WITH_MOBILE_CONNECTION.
	 */
	public static final int DIALOG_CANCEL_SELECTION_STATE = 100;
	public static final int DIALOG_ELECTRIC_WARNING_MEDIABACKUP = 1000;

	private ContentType currentContentType = null;
	private VItemCollection currentCollection = null;
	private MediaFileSelection2Adapter listAdapter = null;
	private AbsListView lView = null;
	private BackupActionType backupActionType = null;

	/**
	 * Any exception while updating the header is swallowed, so a formatting or view failure never
	 * propagates back into the adapter that raised the event.
	 */
	final MediaFileSelection2Adapter.ICallBack mICallBack = new MediaFileSelection2Adapter.ICallBack()
	{

		public void selectionModeChanged(boolean inSelectionMode)
		{
			try
			{
				// Entering selection mode resets the header to zero files and the formatted size
				// of 0, because nothing has been chosen yet.
				setHeaderStyle(inSelectionMode ? Header_Style.STYLE2 : Header_Style.STYLE1);
				if (inSelectionMode)
				{
					AbstractActivity.setText(headerTextView,
							String.format((String) MediaFileSelector2Activity.this.getText(R.string.MediaBackup_x_file_selected_y_size_header), 0, Utils2.formatSize(0)));
				}
			}
			catch (Exception e)
			{
			}
		}

		public void selectionItemCountChanged(int itemCount, long totalSize)
		{
			try
			{
				// Counts reported while not in selection mode leave the header text unchanged.
				if (listAdapter.isInSelectionMode())
				{
					AbstractActivity.setText(headerTextView,
							String.format((String) MediaFileSelector2Activity.this.getText(R.string.MediaBackup_x_file_selected_y_size_header), itemCount, Utils2.formatSize(totalSize)));
				}
			}
			catch (Exception e)
			{
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// After a low-memory close has been indicated, setup is skipped and listAdapter stays
		// null, which goBack and onPrepareOptionsMenu check for.
		if (GProp.low_memory_application_close_indicated())
			return;

		try
		{
			// finish() only schedules closing, so the setup below still runs when storage is
			// unmounted.
			if (!GProp.platformConfig.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				finish();
			}

			Bundle bundle = this.getIntent().getExtras();

			// A missing extras bundle or action type throws here; the catch below logs it and
			// closes the activity.
			backupActionType = BackupActionType.valueOf(bundle.getString("EXTRA_BACKUP_ACTION_TYPE"));
			currentContentType = (ContentType) bundle.get(ContentType.class.getCanonicalName());
			currentCollection = GProp.monitor.getVItemCollection(currentContentType);

			// The layout and the adapter's last argument must agree: grid layout with true for
			// images and video, list layout with false for audio.
			setContentView((currentContentType != ContentType.Audio_File) ? R.layout.mediafiles_grid : R.layout.media_file_list);

			if (currentContentType != ContentType.Audio_File)
			{
				GridView lView2 = (GridView) findViewById(R.id.mediafiles_gridpack);
				listAdapter =new MediaFileSelection2Adapter(this, backupActionType, currentCollection, mICallBack,true);
				lView2.setAdapter(listAdapter);
				lView = lView2;
			}
			else
			{
				ListView lView2 = (ListView) findViewById(R.id.media_file_list_view);
				listAdapter =new MediaFileSelection2Adapter(this, backupActionType, currentCollection, mICallBack,false);
				lView2.setAdapter(listAdapter);
				lView = lView2;
			}

			// The adapter also receives key events from the list or grid.
			lView.setOnKeyListener(listAdapter);

			// Content types other than these three leave the subtitle as the layout defines it.
			switch (currentContentType)
			{
				case Image_File:
					header_subtitle_TextView.setText(R.string.Images);
				break;
				case Audio_File:
					header_subtitle_TextView.setText(R.string.Audio);
				break;
				case Video_File:
					header_subtitle_TextView.setText(R.string.Video);
				break;

			}
		}
		catch (Exception e)
		{
			BackupLog.log(Level.SEVERE, "Exception upon creation", e);
			finish();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Clearing the adapter makes goBack treat the screen as having no selection state.
		listAdapter = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Build.VERSION.SDK is parsed with a default of 0. Below API 5 there is no onBackPressed,
		// so the back key is routed through goBack here; newer versions reach goBack through
		// onBackPressed instead.
		if (Utils.toInt(Build.VERSION.SDK, 0) < 5 && keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (goBack())
			{
				return super.onKeyDown(keyCode, event);
			}
			else
			{
				// Returning without calling super keeps the activity open while selection mode is
				// being left or confirmed.
				return false;
			}
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onBackPressed()
	{
		if (goBack())
		{
			super.onBackPressed();
		}
	}

	/**
	 * 
	 * @return <b>true</b> if back can propagate, otherwise return <b>false</b>.
	 */
	private boolean goBack()
	{
		// In selection mode with at least one item marked, the discard dialog is shown; with none
		// marked, selection mode ends silently. Either way back is blocked. Outside selection mode
		// the adapter cache is cleared and back proceeds.
		if (listAdapter != null)
		{
			if (listAdapter.isInSelectionMode())
			{
				if (listAdapter.getSelectionCount() > 0)
				{
					showDialogNoThrow(DIALOG_CANCEL_SELECTION_STATE);
				}
				else
				{
					listAdapter.removeSelectionMode();
				}

				return false;
			}
			else
			{
				listAdapter.CleanCache();
			}
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (menu != null)
		{
			// The menu is rebuilt on every prepare call, so clearing first keeps inflated items
			// from stacking.
			menu.clear();
		}
		// No menu is shown when every item is already synced; an empty collection also qualifies,
		// since 0 equals 0.
		if (listAdapter == null || listAdapter.getSyncedFileCount() == listAdapter.getCount())
		{
			return false;
		}

		MenuInflater menuInflater = new MenuInflater(this);

		if (listAdapter.isInSelectionMode())
		{
			menuInflater.inflate(R.menu.media_backup_in_selection_mode, menu);
			// The backup entry appears only once the shared collection has at least one selected
			// item.
			menu.findItem(R.id.menu_media_backup_ins_backup).setVisible(currentCollection.getSelectedItemCount() > 0);
		}
		else
		{
			menuInflater.inflate(R.menu.media_backup_not_in_selection_mode, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_media_backup_set_selection_state:
				listAdapter.startSelectionMode();

				break;
			case R.id.menu_media_backup_ins_markall:
				// The second argument is true from the menu and false from the discard dialog.
				listAdapter.setSelectedAll(true, true);

				break;

			case R.id.menu_media_backup_ins_unmarkall:
				listAdapter.setSelectedAll(false, true);

				break;

			case R.id.menu_media_backup_ins_backup:
				ConnectivityManager cm = (ConnectivityManager) MediaFileSelector2Activity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				// The mobile dialog appears only when mobile media backup is not accepted and an
				// active non-Wi-Fi network exists. For example, cellular with the setting off
				// shows the dialog, while no active network (ni null) goes straight to the
				// electric check.
				if (!GProp.appProperties.isToAcceptMediaBackupAndRestoreUpon3GConnection && (ni != null && ni.getType() != ConnectivityManager.TYPE_WIFI))
					showDialogNoThrow(C.DIALOG_DO_MEDIA_BACKUP_MEDIA_WITH_MOBILE_CONNECTION);
				else
				{
					if (GProp.isToShowElectricWarning && GProp.appProperties.showMediaElectricWarning)
					{
						showDialogNoThrow(DIALOG_ELECTRIC_WARNING_MEDIABACKUP);
					}
					else
					{
						// Result code 101 is what both dialog paths also set before finishing.
						setResult(101);
						finish();
					}
				}

			break;

			default:

				return false;
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog retDialog = null;

		switch (id)
		{
			case DIALOG_ELECTRIC_WARNING_MEDIABACKUP:
				// Cancelling only dismisses this dialog so it can be shown again. Continue removes
				// it, stores the checkbox choice, and finishes with 101.
				final BackupDialog dlgElect = new BackupDialog(this, BackupDialog.DialogType.INFO, null, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						dismissDialogNoThrow(DIALOG_ELECTRIC_WARNING_MEDIABACKUP);
					}
				});

				dlgElect.setOnClickListener(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						removeDialogNoThrow(DIALOG_ELECTRIC_WARNING_MEDIABACKUP);
						// The checkbox starts checked, so continuing without unticking it stores
						// false and suppresses the warning on later backups.
						GProp.appProperties.showMediaElectricWarning = !dlgElect.isChecked();
						GProp.WriteProperties();
						setResult(101);
						finish();
					}
				});

				dlgElect.setMessage(R.string.DIALOG_MEDIA_ELECTRIC_WARNING_MGS);
				dlgElect.setCheckBoxMessage(R.string.HIDE_THIS_MESSAGE);
				dlgElect.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.Continue);
				dlgElect.setChecked(true);
				retDialog = dlgElect;

				break;

			// Accept continues the same chain as the menu item, including the electric warning.
			// Cancel and back only dismiss the dialog.
			case C.DIALOG_DO_MEDIA_BACKUP_MEDIA_WITH_MOBILE_CONNECTION:
				retDialog = new BackupDialog.Builder(id).setTitleTextViewData(R.string.DIALOG_TITLE_MEDIA_BACKUP_MEDIA_3G)
						.setBodyTextViewData(R.string.DIALOG_MESSAGE_MEDIA_BACKUP_MEDIA_3G).setPositiveButtonData(R.string.Accept).setNegativeButtonData(R.string.Cancel)
						.setClickListener(new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								if (which == DialogInterface.BUTTON_POSITIVE)
								{
									if (GProp.isToShowElectricWarning && GProp.appProperties.showMediaElectricWarning)
									{
										showDialogNoThrow(DIALOG_ELECTRIC_WARNING_MEDIABACKUP);
									}
									else
									{
										setResult(101);
										finish();
									}
								}
							}
						}).setCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								dialog.dismiss();
							}
						}).build(this);

				break;

			case DIALOG_CANCEL_SELECTION_STATE:
				// The title reuses the subtitle text. Removing the dialog on either button forces
				// it to be rebuilt with the current subtitle next time.
				retDialog = new BackupDialog.Builder(id).setTitleTextViewData(header_subtitle_TextView.getText()).setBodyTextViewData(R.string.MediaBackupSelection_discard_message)
						.setPositiveButtonData(R.string.Yes).setNegativeButtonData(R.string.No).setClickListener(new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Selection mode is left before clearing the marks, so the
										// count callback no longer rewrites the header.
										listAdapter.removeSelectionMode();
										listAdapter.setSelectedAll(false, false);
										removeDialogNoThrow(DIALOG_CANCEL_SELECTION_STATE);

										break;
									case DialogInterface.BUTTON_NEGATIVE:
										removeDialogNoThrow(DIALOG_CANCEL_SELECTION_STATE);
								}
							}
						}).setCancelListener(new DialogInterface.OnCancelListener()
						{
							// Cancelling leaves the dialog cached and changes no selection state.
							@Override
							public void onCancel(DialogInterface dialog)
							{
							}
						}).build(this);

				break;

			default:
				retDialog = super.onCreateDialog(id);
		}

		return retDialog;
	}
}
