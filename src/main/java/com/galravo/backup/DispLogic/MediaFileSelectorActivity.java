/*
 * Lets the user choose media files of one content type for backup in a single list backed by
 * MediaFileSelectionAdapter. The list has a select-all checkbox, an optional start button, an
 * options menu and a per-row context menu. The checkbox and the adapter notify each other;
 * onlyFreeCheckbox stops a programmatic checkbox change from being applied back to the whole list.
 * Starting a backup requires a selection in any media collection, then passes through the
 * mobile-connection and electric-warning dialogs before finishing with result 101. The context
 * menu records the long-pressed row's ViewHolder so onContextItemSelected can act on its position.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans.BackupActionType;
import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppData.Vitems.VItemCollection;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.MediaFileSelectionAdapter.ICallBack;
import com.galravo.backup.DispLogic.MediaFileSelectionAdapter.ViewHolder;
import com.galravo.backup.R;

import java.util.logging.Level;

public class MediaFileSelectorActivity extends AbstractActivity
{
	public static final int DIALOG_ELECTRIC_WARNING_MEDIABACKUP = 1000;

	private ContentType currentContentType = null;
	private VItemCollection currentCollection = null;
	private MediaFileSelectionAdapter listAdapter = null;
	private ListView lView = null;
	private BackupActionType backupActionType = null;

	private TextView mTvTitle = null;

	private TextView mButtonStartBackup = null;
	private CheckBox mCheckBoxCheckAll = null;
	/**
	 * Set to true just before the adapter callback changes the checkbox, so the checkbox listener
	 * updates only the box. For example, with all items selected the user unmarks one row: the
	 * flag is set and the box is unchecked, the listener skips setSelectedAll(false) and clears
	 * the flag, and the other rows stay selected.
	 */
	private boolean onlyFreeCheckbox = false;

	/**
	 * Row captured when the context menu opens; it keeps its previous value when a view without a
	 * ViewHolder tag is long-pressed.
	 */
	private ViewHolder currentViewHolder;

 
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (GProp.low_memory_application_close_indicated())
			return;
		try
		{
			if (!GProp.platformConfig.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				finish();
			}

			Bundle bundle = this.getIntent().getExtras();

			backupActionType = BackupActionType.valueOf(bundle.getString("EXTRA_BACKUP_ACTION_TYPE"));
			currentContentType = (ContentType) bundle.get(ContentType.class.getCanonicalName());
			currentCollection = GProp.monitor.getVItemCollection(currentContentType);

			setContentView(R.layout.media_file_list);

			lView = (ListView) findViewById(R.id.media_file_list_view);

			listAdapter = new MediaFileSelectionAdapter(this, backupActionType, currentCollection, new ICallBack()
			{
				@Override
				public void onItemSelectionStateChanged(int position, boolean isChecked)
				{
					// Unchecking an already unchecked box fires no change, so the flag is only set
					// when the box is actually checked.
					if (!isChecked && mCheckBoxCheckAll.isChecked())
					{
						onlyFreeCheckbox = true;
						mCheckBoxCheckAll.setChecked(false);
					}
				}

				@Override
				public void onAllItemsSelected()
				{
					onlyFreeCheckbox = true;
					mCheckBoxCheckAll.setChecked(true);
				}
			});
			lView.setAdapter(listAdapter);
			lView.setOnKeyListener(listAdapter);

			mTvTitle = ((TextView) findViewById(R.id.media_file_list_form_title));
			mCheckBoxCheckAll = ((CheckBox) findViewById(R.id.media_file_list_chb_select_all));
			// When the layout has no select-all checkbox, a detached one stands in, so the
			// callbacks and listener need no null checks.
			if (mCheckBoxCheckAll  == null){
				mCheckBoxCheckAll = new CheckBox(this);
			}
			mCheckBoxCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (!onlyFreeCheckbox)
					{
						listAdapter.setSelectedAll(isChecked);
					}
					onlyFreeCheckbox = false;
				}
			});
			// The start button is optional in the layout; without it, backup starts only from the
			// menu.
			mButtonStartBackup = (Button) findViewById(R.id.media_file_list_btn_startBackup);
			if (mButtonStartBackup != null)
			{
				mButtonStartBackup.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startMediaBackup();
					}
				});
			}

			switch (currentContentType)
			{
				case Image_File:
					header_subtitle_TextView.setText(R.string.Images);
					if (mTvTitle != null)
					{
						mTvTitle.setText(R.string.Images);
						// In right-to-left languages the icon is drawn on the right of the title;
						// otherwise it is drawn on the left.
						if (GProp.appProperties.language.isRtlLanguage())
							mTvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_image, 0);
						else
							mTvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_image, 0, 0, 0);
					}
					break;
				case Audio_File:
					header_subtitle_TextView.setText(R.string.Audio);
					if (mTvTitle != null)
					{
						mTvTitle.setText(R.string.Audio);
						if (GProp.appProperties.language.isRtlLanguage())
							mTvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_audio, 0);
						else
							mTvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_audio, 0, 0, 0);
					}
					break;
				case Video_File:
					header_subtitle_TextView.setText(R.string.Video);
					if (mTvTitle != null)
					{
						mTvTitle.setText(R.string.Video);
						if (GProp.appProperties.language.isRtlLanguage())
							mTvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ico_video, 0);
						else
							mTvTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_video, 0, 0, 0);
					}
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
		listAdapter = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenuWrapper(Menu menu)
	{
		// With a null menu nothing is inflated, but true is still returned.
		if (menu == null)
		{
			return true;
		}

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.media_backup_menu_f, menu);
		
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (listAdapter == null)
			return false;
		// Visibility depends only on the current collection, although startMediaBackup accepts
		// selections from any collection.
		menu.findItem(R.id.menu_mbkpf_backup).setVisible(currentCollection.getSelectedItemCount() > 0);
		lView.getSelectedItem();
		return true;
	}

	/**
	 * ORs the bitWise flag of the preferred type of every collection in GProp.monitor that has a
	 * selection. For example, two images selected and no audio yields the image type's bit, so the
	 * result is true whenever that bit is nonzero.
	 */
	boolean anyMediaSelected()
	{
		int allSelectedCollectionTypes = 0;
		for (VItemCollection vItemCollection : GProp.monitor.vItemCollections)
		{
			if (vItemCollection.getSelectedItemCount() > 0)
			{
				allSelectedCollectionTypes |= vItemCollection.getCollectionPreferredType().bitWise;
			}
		}

		return allSelectedCollectionTypes != 0;
	}

	private void startMediaBackup()
	{
		// A backup can start from this screen even when only another content type's collection has
		// selections.
		if (!anyMediaSelected())
			return;

		ConnectivityManager cm = (ConnectivityManager) MediaFileSelectorActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Shown only when mobile media backup is not accepted and the active network is present
		// and not Wi-Fi; with no active network, the mobile dialog is skipped.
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
				setResult(101);
				finish();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_mbkpf_backup:
				startMediaBackup();
				
			break;
			
			case R.id.menu_mbkpf_markall:
				listAdapter.setSelectedAll(true);
				
			break;
			
			case R.id.menu_mbkpf_unmarkall:
				listAdapter.setSelectedAll(false);
				
			break;

			default:
				
				return false;
		}
		
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog retDialog;
		switch (id)
		{
			case DIALOG_ELECTRIC_WARNING_MEDIABACKUP:
				final BackupDialog dlgElect = new BackupDialog(MediaFileSelectorActivity.this, BackupDialog.DialogType.INFO, null, new DialogInterface.OnCancelListener()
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
						// The checkbox starts checked, so continuing unchanged turns the warning
						// off and persists that.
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

			case C.DIALOG_DO_MEDIA_BACKUP_MEDIA_WITH_MOBILE_CONNECTION:
				retDialog = new BackupDialog.Builder(id)
						.setTitleTextViewData(R.string.DIALOG_TITLE_MEDIA_BACKUP_MEDIA_3G)
						.setBodyTextViewData(R.string.DIALOG_MESSAGE_MEDIA_BACKUP_MEDIA_3G)
						.setPositiveButtonData(R.string.Accept)
						.setNegativeButtonData(R.string.Cancel)
						.setClickListener(new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								// Only Accept continues to the electric check or finishes; Cancel
								// just closes the dialog.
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

			default:
				retDialog = super.onCreateDialog(id);
		}
		return retDialog;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only rows tagged with a ViewHolder get the mark, unmark and open items.
		Object obj = v.getTag();
		if (obj instanceof ViewHolder)
		{
			currentViewHolder = (ViewHolder) obj;
			
			menu.setHeaderIcon(currentViewHolder.icon);
			if (currentViewHolder.fileName != null)
			{
				menu.setHeaderTitle(currentViewHolder.fileName.getText());
			}
		}
		else
		{
			return;
		}
		
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.media_backup_cmenu_f, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_mbkpf_mark:
				// Uses the position captured in onCreateContextMenu, not the item's own menu info.
				listAdapter.setSelected(currentViewHolder.position, true);
				
			break;
			
			case R.id.menu_mbkpf_unmark:
				listAdapter.setSelected(currentViewHolder.position, false);
				
			break;

			case R.id.menu_mbkpf_open:
			{
				try
				{

					// A failure to play the file is only logged; the user sees no error.
					listAdapter.playMediaFile(currentViewHolder.position);
				}
				catch (Exception e)
				{
					BackupLog.log(Level.SEVERE, "unable to play file... ", e);
				}
			}
		}
		
		// Every case, handled or not, returns the superclass result.
		return super.onContextItemSelected(item);
	}
}
