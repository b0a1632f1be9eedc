/*
 * Runs the foreground screen for a backup, restore or media backup that a bound SyncService
 * performs. In onCreate a partial wake lock is acquired and the service is bound; once it
 * connects, the action type, auto flag and item bit mask come from the launch intent or the
 * binder, and the progress list is built. The service then sends SyncHandler.HWhat messages to
 * handleMessage on the main thread, which move the per-item progress bars and header subtitle,
 * queue failure dialogs on dialogStack, and at SYNC_END unbind and show the report or run a
 * pending cancel callback. Back asks to abort, which cancels the sync in the service and on the
 * server.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.DBconstans.BackupActionType;
import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppData.DBconstans.OpType;
import com.galravo.backup.AppData.Statistics.AbstractStat;
import com.galravo.backup.AppData.Statistics.DownloadStat;
import com.galravo.backup.AppData.Statistics.MonitorStat;
import com.galravo.backup.AppData.Statistics.StatCollection;
import com.galravo.backup.AppData.Statistics.TransferStat;
import com.galravo.backup.AppData.Statistics.UploadStat;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.BackupDialog.DialogType;
import com.galravo.backup.Protocol.AbstractTransaction;
import com.galravo.backup.Protocol.SyncHandler;
import com.galravo.backup.R;
import com.galravo.backup.ReceiversServices.DataSmsReceiver;
import com.galravo.backup.ReceiversServices.SyncService;
import com.galravo.backup.network.HttpUrlConnectionWrapper;
import com.galravo.backup.utils.Utils2;

import java.text.DecimalFormat;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Level;

public class SyncActivity extends AbstractActivity implements Handler.Callback{

	/**
	 * Each sync phase's share of a bar's 0..1 range; setProgressChange adds it to a phase start of
	 * 0, 0.34 or 0.67, so the three phases together run from 0 to about 1.01.
	 */
	private static final float progressShare = (float)0.34;

	private static final String HANDLER_ID = SyncService.class.getCanonicalName() + "_HASH_ID_1";

	/**
	 * Ids for the Activity.showDialog mechanism; onCreateDialog builds the dialog for each id.
	 */
	private static final int DIALOG_CONNECTION 						= 1000;
	private static final int DIALOG_REPORT 							= 1001;
	private static final int DIALOG_BACKUP_FILED 					= 1002;
	private static final int DIALOG_RESTORE_FILED 					= 1003;
	private static final int DIALOG_MEDIA_BACKUP_FILED 				= 1004;
	private static final int DIALOG_PRE_RESTORE 					= 1005;
	private static final int DIALOG_INSUFFICIENT_SPACE_ON_SERVER 	= 1006;
	private static final int DIALOG_CONCURRENT_USAGE 				= 1007;
	private static final int DIALOG_CONNECTION_ERROR 				= 1008;
	private static final int DIALOG_CONNECTION_ERROR_NOT_ENOUGH_SPACE 	
																	= 1009;
	private static final int DIALOG_WAIT_FOR_SERVICE_TO_FINISH
																	= 1010;
	private static final int DIALOG_CONFIRM_ABORT_SYNC				= 1011;
	
	
	/**
	 * Rows of the progress list, in order; setProgressChange and alignAllProgressBars index the
	 * adapter rows by position in this vector.
	 */
	private Vector<ContentType> contentTypes = GProp.getStaticItemSyncSet();

	/**
	 * Subtitle saved at SYNC_START and again at SYNC_END; each *_END message restores it after a
	 * phase has replaced it.
	 */
	private CharSequence headerSubTitle;

	private Bundle inExtras;

	private SyncListAdapter syncAdapter;

	/**
	 * Items in the current run; a row whose bit is clear gets a disabled bar and no progress.
	 */
	private int currentItemsBitMask;

	private Handler sHandler;

	private SyncService.SyncBinder syncBinder = null;

	
	/**
	 * The last statistics class and format string given to setProgressChange, kept so
	 * invalidateProgressChange can draw the same state again after the list is rebuilt.
	 */
	private Class<? extends AbstractStat> lastProgressChangeClass = null;
	
	private String lastProgressItemString = null;
	
	private PowerManager.WakeLock wakeLock;
	
	private ServiceConnection syncServiceConn = null;
	
	private boolean isAutoSync = false;
	
	/**
	 * Ids of failure dialogs pushed by error messages during the run; at SYNC_END only the top one
	 * is popped and shown.
	 */
	private Stack<Integer> dialogStack = new Stack<Integer>();
	
	private BackupActionType actionType;
	
	/**
	 * Bytes the server reported missing, shown in the insufficient space dialog; 0 when the
	 * message gave no usable value.
	 */
	private long neededSpaceForBackup = 0;
	
	public static boolean isNeedToBroughtToForeground = false;
	
	/**
	 * Set only when the user chose to abort; when set, SYNC_END runs it and finishes instead of
	 * showing the report.
	 */
	private OnCancelCompleted onCancelCompleted = null;
	
	interface OnCancelCompleted{
		void cancelCompleted();
	}
	
	private void setOnCancelCompleted(OnCancelCompleted onCancelCompleted) {
		this.onCancelCompleted = onCancelCompleted;
	}
	
	/**
	 * Suspends the UI of DataSmsReceiver, then sends a PendingIntent for this activity with
	 * FLAG_ACTIVITY_CLEAR_TOP, so a running instance is brought forward; failures are logged, not
	 * thrown.
	 */
	public static void bringToForeGround(Context ctx){
		DataSmsReceiver.suspendUI();
		try{
			Intent startIntent = new Intent(ctx, SyncActivity.class);
			startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingOpen = 
				PendingIntent.getActivity(ctx, 
					0, 
					startIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			pendingOpen.send();
		}
		catch(Exception e){
			BackupLog.log(Level.SEVERE, "SyncActivity.bringToForeGround", e);
		}
	}

	/**
	 * If the low memory flag is set, returns right after super.onCreate, so no wake lock is taken
	 * and no service is bound. Otherwise registers itself with DispManager, clears any old cancel
	 * callback and keeps the CPU awake while the screen exists. If the wake lock could not be
	 * created, acquire throws and the outer catch finishes the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			//Prevent dumb requests for starting the application
			if (GProp.low_memory_application_close_indicated()) {
				return;
			}

			DispManager.syncActivity = this;

			setOnCancelCompleted(null);

			try {
				wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
			}
			catch(Exception e){
				BackupLog.log(Level.SEVERE, "Unable to get LOCKING services", e);
			}

			setContentView(R.layout.progress);		

			if(!getResources().getBoolean(R.bool.display_sync_header)){
				findViewById(R.id.progress_header_layout).setVisibility(View.GONE);
				findViewById(R.id.imageView_separator).setVisibility(View.GONE);
			}
			// The lock is held until unbindService releases it from onDestroy.
			wakeLock.acquire(); 
			bindService();
		}
		catch(Exception e){
			BackupLog.log(Level.SEVERE, "Exception upon creation", e);
			finish();
		}
	}


	/**
	 * introducing the binding mechanism
	 */
	private void bindService() {
		// Sets isBackground to false on the activity's intent before cloning it, so the service
		// gets the launch extras plus that flag; BIND_AUTO_CREATE creates the service if it is not
		// running. The connection is kept in syncServiceConn for unbinding.
		this.getIntent().putExtra("isBackground", false);

		Intent _serviceIntent = ((Intent) getIntent().clone());

		_serviceIntent.setClass(this, SyncService.class);

		bindService(_serviceIntent, syncServiceConn = new ServiceConnection() {

			// Losing the service ends this screen, since all progress comes from it.
			public void onServiceDisconnected(ComponentName name) {
				BackupLog.log(Level.WARNING, "onServiceDisconnected called");
				finish();
			}

			// Reads the run's settings in a fixed order: action type, auto flag, bit mask, then
			// views, and only then takes messages. A NullPointerException here, for example from a
			// missing view, is logged and leaves the screen as far as it got.
			public void onServiceConnected(ComponentName name, IBinder service) {

				try {
					syncBinder = (SyncService.SyncBinder) service;

					String extra_bat = getIntent().getStringExtra("EXTRA_BACKUP_ACTION_TYPE");
					// A type in the launch intent wins over the one the running service holds;
					// valueOf throws for a name that is not a BackupActionType.
					actionType = extra_bat != null ? BackupActionType.valueOf(extra_bat) : syncBinder.getBackupActionType();

					if(null != actionType){
						ImageView imgIco = ((ImageView)findViewById(R.id.imageView_UD));
						switch (actionType) {
						case Backup:
							((TextView)findViewById(R.id.textView_cur_progress)).setText(R.string.Backup_in_progress);
							imgIco.setImageResource(R.drawable.ico_sync_backup);
							// The subtitle mentions media only when File is among the selected
							// backup items.
							if ((GProp.appProperties.selectedItemsBitMask_Backup & ContentType.File.bitWise) == 0) {
								header_subtitle_TextView.setText(R.string.Contacts_backup);
							} else {
								header_subtitle_TextView.setText(R.string.Contacts_and_media_files_backup);
							}
							break;
						case Restore :
							((TextView)findViewById(R.id.textView_cur_progress)).setText(R.string.Restore_in_progress);
							imgIco.setImageResource(R.drawable.ico_sync_restore);
							header_subtitle_TextView.setText(R.string.Restore);

                            // On API 19 and up, every Messages row is removed; i is stepped back
                            // after each removal because the next row has moved into slot i. The
                            // last row is then dropped and the list rebuilt.
                            if(GProp.ProviderSetting.isToRemoveMessagingFormRestoreView()){
                                for(int i = 0; i < contentTypes.size(); i++){
                                    if(Build.VERSION.SDK_INT >= 19 && (contentTypes.get(i).bitWise & ContentType.Messages.bitWise) != 0){
                                        contentTypes.remove(i);
                                        i--;
                                    }
                                }
                                // remove the last entry
                                contentTypes.remove(contentTypes.size() - 1);
                                updateViews();
                            }

							break;
						case MediaBackup:
							((TextView)findViewById(R.id.textView_cur_progress)).setText(R.string.Media_Backup_in_progress);
							imgIco.setImageResource(R.drawable.ico_sync_media_backup);
							header_subtitle_TextView.setText(R.string.Upload_media_files);
							break;
						}
					}
					// Auto counts as set if either the intent or the service says so.
					isAutoSync = getIntent().getBooleanExtra("isAutoRun", false);
					if(!isAutoSync){
						isAutoSync = syncBinder.isAuto();
					}

					// -1 means the intent gave no mask; then the service's mask is used, and if
					// that is 0 the saved selection for Backup, or for Restore for any other type,
					// is used. For example, no extra and a service mask of 0 during a Backup gives
					// selectedItemsBitMask_Backup.
					currentItemsBitMask = getIntent().getIntExtra("itemsBitwise", -1);
					
					if (currentItemsBitMask == -1 && ((currentItemsBitMask = syncBinder.getCurrentItemsBitMasks()) == 0)) {
						currentItemsBitMask = actionType == BackupActionType.Backup ? 
								GProp.appProperties.selectedItemsBitMask_Backup : GProp.appProperties.selectedItemsBitMask_Restore;
					}
					updateViews();

					// The screen now shows progress, so the service's notification is removed.
					syncBinder.cancelNotificationBar();

					final Handler handler = new Handler(SyncActivity.this);

					// The new handler is registered first, so messages sent from now on reach
					// it. The events the service saved are replayed on the next turn of the main
					// loop, after the service has handled (and saved) the messages sent before
					// the handler was registered; read now, such a message would reach neither.
					syncBinder.setActivityHandler(handler);
					// Events the service stored before this handler existed, replayed so a
					// reopened screen catches up.
					final Vector<Message> messageQueue = syncBinder.getSyncAnchorEvents();

					if (messageQueue != null) {
						handler.post(new Runnable() {
							public void run() {
								for (Message message : messageQueue) {
									try {
										handler.sendMessage(message);
									}
									catch(Exception e){
										// A replay failure is logged and the rest of the queue is
										// still sent.
										BackupLog.log(Level.WARNING, "onServiceDisconnected called");
									}
								}
							}
						});
					}
				}
				catch(NullPointerException e){
					BackupLog.log(Level.WARNING, "Unexpected exception", e);
				}
			}
		}, Context.BIND_AUTO_CREATE);
	}

	/**
	 * destructing the bindings
	 */
	private void unbindService() {
		// If unbinding throws, for example because the service was already unbound, the connection
		// is dropped. The wake lock is released either way.
		if(syncServiceConn != null){
			try{
				unbindService(syncServiceConn);
			}
			catch(Exception e){
				syncServiceConn = null;
			}
		}
		try{
			if (wakeLock != null)  wakeLock.release(); 
		}
		catch(Exception e){
			BackupLog.log(Level.SEVERE, "Unable to release the LOCKS", e);
		}
	}

	/**
	 * At most two decimals, so 84.5 prints as "84.5" and 84.0 as "84".
	 */
	private DecimalFormat percentFormat = new DecimalFormat("#.##");

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The animation only runs while the window has focus.
		if(hasFocus){
			startAnimation();
		}
		else{
			stopAnimation();
		}
	}

	AnimationDrawable animation = null;

	/**
	 * Null is checked again inside the runnable because the field can change before the UI thread
	 * runs it; exceptions from the drawable are ignored.
	 */
	private void startAnimation() {
		if(animation == null){
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				try{
					if(animation != null){
						animation.start();
					}			
				}
				catch(Exception e){
				}
			}
		});

	}

	private void stopAnimation() {
		if(animation == null){
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				try{
					if(animation != null){
						animation.stop();
					}			
				}
				catch(Exception e){
				}
			}
		});
	}

	/**
	 * Builds a new adapter for contentTypes on every call, so old row holders are dropped. The
	 * operation type becomes MANUAL on a car phone and AUTO otherwise, set when launched as auto
	 * run or, without that extra, only when the service reports an auto run. The progress is then
	 * drawn again after a short delay.
	 */
	private void updateViews() {
		if (contentTypes == null) {
			// Derives the rows from the current mask only when no list exists yet.
			contentTypes = getItemContents(currentItemsBitMask);
		}

		ListView progressListView = ((ListView) findViewById(R.id.progress_lview));

		progressListView.setAdapter(syncAdapter = new SyncListAdapter(this, contentTypes, currentItemsBitMask));

		if(!getIntent().getBooleanExtra("isAutoRun", false)){
			if((syncBinder != null) && syncBinder.isAuto()){
				GProp.currentSyncProfile.setOperationType(GProp.platformConfig.isCarPhone() ?  OpType.MANUAL  : OpType.AUTO);
			}
		}
		else{
			GProp.currentSyncProfile.setOperationType(GProp.platformConfig.isCarPhone() ?  OpType.MANUAL : OpType.AUTO);
		}
		invalidateProgressChange();
	}
	
	/**
	 * Returns every ContentType whose bits are all inside the mask, in enum order, with File
	 * always last. For example, a mask of Messages | File gives [Messages, File], whatever File's
	 * place in the enum.
	 */
	private Vector<ContentType> getItemContents(int itemsBitMask) {
		Vector<ContentType> itemContents = new Vector<ContentType>();

		// treat file contentType separately
		boolean addFileType = ((ContentType.File.bitWise & itemsBitMask) != 0);
		// File's bit is removed here so the loop cannot add it in its enum position.
		int workBitMask = itemsBitMask & ~ContentType.File.bitWise;

		for (ContentType item : ContentType.values()) {
			// All of an item's bits must be set, so a type spanning two bits needs both.
			if ((item.bitWise & workBitMask) == item.bitWise) { // item selected
				itemContents.addElement(item);
			}
		}

		// add File type
		if (addFileType) {
			itemContents.addElement(ContentType.File);
		}

		return itemContents;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// Unbinds and releases the wake lock; after SYNC_END the connection is already null, so
		// only the lock is released.
		unbindService();
	}

	/**
	 * Only marks the profile as auto; the type argument is not read.
	 */
	public void startAutoSyncBackup(BackupActionType type) {
		GProp.currentSyncProfile.setOperationType(OpType.AUTO);
	}

	/**
	 * Called once per id by showDialog; the built dialog is then reused, so values read here, such
	 * as neededSpaceForBackup, reflect the moment of the first build.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		BackupDialog.Builder builder = null;
		switch (id) {
		case DIALOG_CONNECTION:
			dialog = new BackupDialog(this, DialogType.PROGRESS_INDETERMINATE, null);
			((BackupDialog)dialog).setMessage(getText(R.string.Please_wait));
			((BackupDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {	public void onCancel(DialogInterface dialog) {
				// Cancelling the wait dialog stops the service.
				stopService(new Intent(SyncActivity.this, SyncService.class));
			}});
			break;
		case DIALOG_REPORT:
			try{
				// Keeps DataSmsReceiver's UI suspended until the user dismisses the report.
				DataSmsReceiver.suspendUI();
				
				// A clone of the rows is passed so the report cannot change the list; element 0 is
				// a Boolean warnings flag and element 1 the message text.
				Object[] reportData = Utils2.composeReport(this, actionType, (Vector<ContentType>)contentTypes.clone(), currentItemsBitMask);
				boolean warnings = (Boolean) reportData[0];
				
				final BackupDialog _dialog = new BackupDialog(this, DialogType.REPORT, null);
				// The plain report icon needs both a successful last sync and a true warnings
				// flag; otherwise the error icon is used.
				_dialog.setIcon(syncBinder.isLastSyncFinishedSuccessfully() && warnings ? R.drawable.ico_dialog_report : R.drawable.ico_dialog_report_error);
				switch (actionType) {
				case Backup:
					_dialog.setTitle(R.string.Report_Backed_up_TITLE);
					break;
				case Restore:
					_dialog.setTitle(R.string.Report_Restored_TITLE);
					break;
				case MediaBackup:
					_dialog.setTitle(R.string.Report_Media_files_upload_TITLE);
					break;
				}
				_dialog.setMessage((String)reportData[1], Gravity.LEFT);
				_dialog.setButtonText(DialogInterface.BUTTON_POSITIVE, R.string.OK);
				_dialog.setOnClickListener(new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DataSmsReceiver.resumeUI();
						// After the report, control passes to DispManager's completion action.
						DispManager.executeOnSyncComleteAction(SyncActivity.this); 
					}
				});
				_dialog.setCancelable(false);

				dialog = _dialog;
			}
			catch(Exception e){
				// If the report cannot be built, the UI is resumed, the activity finishes and a
				// plain failure dialog is returned instead.
				DataSmsReceiver.resumeUI();
				BackupLog.log(Level.SEVERE, "Unable to show report dialog", e);
				finish();
				dialog = new BackupDialog(this, DialogType.CRITICAL, null);
				((BackupDialog)dialog).setMessage(R.string.Backup_failed);
			}
			break;
		case DIALOG_BACKUP_FILED:
			dialog = new BackupDialog(this, DialogType.CRITICAL, null);
			((BackupDialog)dialog).setMessage(R.string.Backup_failed);
			break;
		case DIALOG_RESTORE_FILED:
			dialog = new BackupDialog(this, DialogType.CRITICAL, null);
			((BackupDialog)dialog).setMessage(R.string.Restore_failure);
			break;
		case DIALOG_PRE_RESTORE:
			
			SettingsAdapter settingsAdapter = new SettingsAdapter(this, BackupActionType.Restore, true);

			View restoreSettings = View.inflate(this, R.layout.settings_list_dialog, null);

			ListView settingsListView = (ListView) restoreSettings.findViewById(R.id.settings_list_view);

			settingsListView.setAdapter(settingsAdapter);


			dialog = new BackupDialog(	this, 
										DialogType.INFO, 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dlg, int which) {
												// Confirming reads the restore items chosen in the
												// settings list, rebuilds the rows for them, and
												// starts the service with that mask as the
												// itemsBitwise extra. The activity's own intent
												// object is changed to target the service and reused
												// for startService.
												currentItemsBitMask = GProp.currentSyncProfile.getRawSyncValidItems(BackupActionType.Restore);
												dismissDialogNoThrow(DIALOG_PRE_RESTORE);
												changeContentSet(currentItemsBitMask);
												Intent serviceIntent = getIntent();
												serviceIntent.putExtra("itemsBitwise", currentItemsBitMask);
												serviceIntent.setClass(SyncActivity.this, SyncService.class);
												startService(serviceIntent);

											}
										});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the pre-restore settings leaves the screen without starting a
					// restore.
					SyncActivity.this.finish();
					
				}
			});

			((BackupDialog)dialog).setTitle(R.string.Restore);

			((BackupDialog)dialog).setAdditionalView(restoreSettings);

			break;
		case DIALOG_INSUFFICIENT_SPACE_ON_SERVER:
			
			// On the highest class of service only an informational message is shown; otherwise
			// the user may abort and change plans.
			if(authenticatorBinder.getCurrentCoS().isHighestCos()){
				dialog = new BackupDialog(this, DialogType.INFO, null);
				
				try{
					((BackupDialog)dialog).setMessage(
						String.format((String)getText(
							R.string.DIALOG_MESSAGE_COS_SPACE_IS_INSUFFICIENT_NO_UPGRADE_AVAILABLE), Utils2.formatSize(neededSpaceForBackup)));
				}
				catch(Exception e){
					((BackupDialog)dialog).setMessage(R.string.DIALOG_MESSAGE_COS_SPACE_IS_INSUFFICIENT_NO_UPGRADE_AVAILABLE);
				}
				
				((BackupDialog)dialog).setCancelable(false);
				((BackupDialog)dialog).setOnClickListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clears the flag the sync handler waits on, so the run goes on without an
						// upgrade.
						SyncHandler.wait_for_replay = false;
						dialog.dismiss();
					}
				});
			}
			else{
				dialog = new BackupDialog(this, DialogType.CONFIRM, null);
				((BackupDialog)dialog).setMessage(R.string.DIALOG_MESSAGE_COS_SPACE_IS_INSUFFICIENT_UPGRADE_AVAILABLE);
				((BackupDialog)dialog).setOnClickListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Accepting shows the wait dialog and registers the callback that opens
						// ChangeCoSActivity once SYNC_END arrives, then aborts the sync. The sync
						// thread is resumed on either answer so it can reach its end.
						if(DialogInterface.BUTTON_POSITIVE == which){
							showDialog(DIALOG_WAIT_FOR_SERVICE_TO_FINISH);
							setOnCancelCompleted(new OnCancelCompleted() {
								
								@Override
								public void cancelCompleted() {
									startActivity(new Intent(SyncActivity.this, ChangeCoSActivity.class));
									
								}
							});
							syncBinder.getSyncHandler().abortSync();
							SyncHandler.wait_for_replay = false;
						}
						dialog.dismiss();
						syncBinder.resumeSyncThread();
					}
				});
			}
			
			break;
		case DIALOG_CONCURRENT_USAGE:
			dialog = new BackupDialog(this, DialogType.CRITICAL, null);
			((BackupDialog)dialog).setMessage(R.string.Concurent_Usage);
			break;
		case DIALOG_CONNECTION_ERROR:
			dialog = new BackupDialog(this, DialogType.CRITICAL, null);
			((BackupDialog)dialog).setMessage(R.string.Procedure_failure);
			break;
		case DIALOG_CONNECTION_ERROR_NOT_ENOUGH_SPACE:
			dialog = new BackupDialog(this, DialogType.INFO, null);
			((BackupDialog)dialog).setMessage(R.string.No_memory);
			break;
		case DIALOG_WAIT_FOR_SERVICE_TO_FINISH:
			dialog = new BackupDialog(this, DialogType.PROGRESS_INDETERMINATE, null, null);
			((BackupDialog)dialog).setCancelable(false);
			((BackupDialog)dialog).setMessage(R.string.Please_wait);
			break;
		case DIALOG_CONFIRM_ABORT_SYNC:
			// MediaBackup counts as a backup here; every other type gets the restore texts.
			boolean isBackup = (this.actionType == BackupActionType.Backup || this.actionType == BackupActionType.MediaBackup);
			builder =  new BackupDialog.Builder(DIALOG_CONFIRM_ABORT_SYNC);
			builder
			.setBodyTextViewData(isBackup ? 
					R.string.Sync_DIALOG_MESSAGE_CONFIRM_ABROT_BACKUP : R.string.Sync_DIALOG_MESSAGE_CONFIRM_ABROT_RESTORE)
			.setNegativeButtonData(isBackup ? 
					R.string.Sync_DIALOG_DECLINE_CONFIRM_ABROT_BACKUP : R.string.Sync_DIALOG_DECLINE_CONFIRM_ABROT_RESTORE)
			.setPositiveButtonData(isBackup ? 
					R.string.Sync_DIALOG_ACCEPT_CONFIRM_ABROT_BACKUP : R.string.Sync_DIALOG_ACCEPT_CONFIRM_ABROT_RESTORE)
			.setClickListener(new DialogInterface.OnClickListener() {			   
				@Override
				public void onClick(DialogInterface dialog, int selection) {					 
					// Aborts only while the service reports a handler and a running sync;
					// otherwise the dialog just closes.
					if(DialogInterface.BUTTON_POSITIVE == selection && 
							syncBinder != null && syncBinder.getSyncHandler() != null && syncBinder.isRunning()){
						showDialog(DIALOG_WAIT_FOR_SERVICE_TO_FINISH);
						// An empty callback still matters: it makes SYNC_END finish the screen
						// instead of showing the report.
						setOnCancelCompleted(new OnCancelCompleted() {							
							@Override
							public void cancelCompleted() {
								
							}
						});
						syncBinder.getSyncHandler().abortSync();
						
						// Also tells the server to cancel, logging its raw reply; the request adds
						// nothing to the default headers and data.
						final AbstractTransaction abortTransaction = new AbstractTransaction("mobile/cancel.aspx", null){

							@Override
							public void prepareHeadersAndData(HttpUrlConnectionWrapper communication) {
								super.prepareHeadersAndData(communication);
							}

							@Override
							public void postProcessingConnection(HttpUrlConnectionWrapper communication) throws Exception {
								BackupLog.log(Level.INFO, "cancel.aspx response\n"+getRawResponceString());

							}
						};
						abortTransaction.connect(true);
					}
					dialog.dismiss();
				}

			});

			dialog = builder.build(this);			
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	// message codes are sent by the sync service
	@SuppressWarnings("deprecation")
	public boolean handleMessage(Message msg) {
		// Runs on the main thread through the Handler built in onServiceConnected. Any exception
		// is logged with the message code and the message is dropped. Returning false leaves the
		// message to Handler.handleMessage, which does nothing for a Handler made with only a
		// callback.
		try {
			switch (msg.what) {
			
			case SyncHandler.HWhat.UPLOAD_END:
				header_subtitle_TextView.setText(headerSubTitle);
				setProgressChange(UploadStat.class, (String)getResources().getText(R.string.Uploaded_items));							
				break;

			case SyncHandler.HWhat.SYNC_START:
				// A new run starts with no cancel callback and every selected bar reset to 0 and
				// "0%".
				setOnCancelCompleted(null);
				alignAllProgressBars(true);
				// Saved before MONITOR_START and the phase messages replace the subtitle.
				headerSubTitle = header_subtitle_TextView.getText();
				break;

			case SyncHandler.HWhat.DOWNLOAD_END:
				header_subtitle_TextView.setText(headerSubTitle);
				setProgressChange(DownloadStat.class, (String)getResources().getText(R.string.Downloaded_items));
				break;

			case SyncHandler.HWhat.SYNC_END:

				// Both abort dialogs may be open when the service ends; they are closed before the
				// screen decides what to show next.
				dismissDialogNoThrow(DIALOG_CONFIRM_ABORT_SYNC);
				dismissDialogNoThrow(DIALOG_WAIT_FOR_SERVICE_TO_FINISH);
				try{
					alignAllProgressBars(false);
					headerSubTitle = header_subtitle_TextView.getText();
				    unbindService(syncServiceConn);
				}
				catch (Exception e) {
				}
				// Cleared so onDestroy does not unbind a second time.
				syncServiceConn = null;
				try {
					// The abort path: open the home screen if no main activity exists, run the
					// callback, then leave.
					if (onCancelCompleted != null) {						
						if(DispManager.mainActivity == null){
							startActivity(new Intent("il.co.orange.mybox.Home"));	
						}
						onCancelCompleted.cancelCompleted();
						setOnCancelCompleted(null);
						finish();
					} else if (!isFinishing()) {
						// The report is shown first and then the top queued failure, so the
						// failure dialog appears over the report; further queued ids stay on the
						// stack.
						showDialogNoThrow(DIALOG_REPORT);
						if(!dialogStack.isEmpty()){
							showDialogNoThrow(dialogStack.pop());
						}
					}
				}
				catch(Exception e){					
					BackupLog.log(Level.SEVERE, "", e);
					finish();
				}
				break;
				
			case SyncHandler.HWhat.MONITOR_START:

				// arg2 carries the run's item mask; updateViews rebuilds the rows so bar sizes
				// match it.
				currentItemsBitMask = msg.arg2;
				// to Trigger ProgressBar Size

				updateViews();

				// MediaRestore shares the restore wording; every other type uses the backup
				// wording.
				if (actionType == BackupActionType.Restore || actionType == BackupActionType.MediaRestore) {
					header_subtitle_TextView.setText(R.string.Scanning_data_for_Restore);
				} else {
					header_subtitle_TextView.setText(R.string.Scanning_data_for_Backup);
				}
				break;

			case SyncHandler.HWhat.MONITOR_PROGRESS_CHANGED:
				setProgressChange(MonitorStat.class,(String)getResources().getText(R.string.Scanned_items));				
				break;

			case SyncHandler.HWhat.MONITOR_END:
				header_subtitle_TextView.setText(headerSubTitle);
				setProgressChange(MonitorStat.class,(String)getResources().getText(R.string.Scanned_items));
				break;

			case SyncHandler.HWhat.UPLOAD_PROGRESS_CHANGE:
				setProgressChange(UploadStat.class,(String)getResources().getText(R.string.Uploaded_items));				
				break;

			case SyncHandler.HWhat.DOWNLOAD_PROGRESS_CHANGE:
				setProgressChange(DownloadStat.class,(String)getResources().getText(R.string.Downloaded_items));				
				break;

			case SyncHandler.HWhat.UPLOAD_ERROR_INSUFFICIENT_SPACE:
				syncBinder.mIsLastSyncSucceeded = false;
				break;

			case SyncHandler.HWhat.UPLOAD_ERROR:
				syncBinder.mIsLastSyncSucceeded = false;
				// IGNORE_ERROR_ALERT marks the run as failed without queuing a dialog. Types other
				// than the three listed queue nothing.
				if(msg.arg1 != SyncHandler.HArg1.IGNORE_ERROR_ALERT){
					switch(actionType){
					case Backup:
					case MediaBackup:
						dialogStack.push(DIALOG_BACKUP_FILED);
						break;
					case Restore:
						dialogStack.push(DIALOG_RESTORE_FILED);
						break;
					}					
				}
				break;

			case SyncHandler.HWhat.DOWNLOAD_ERROR:
				syncBinder.mIsLastSyncSucceeded = false;
				switch(actionType){
				case Backup:
				case MediaBackup:
					dialogStack.push(DIALOG_BACKUP_FILED);
					break;
				case Restore:
					dialogStack.push(DIALOG_RESTORE_FILED);
					break;
				}
				break;
			case SyncHandler.HWhat.DOWNLOAD_ERROR_NOT_ENOUGH_SPACE:
				syncBinder.mIsLastSyncSucceeded = false;
				dialogStack.push(DIALOG_CONNECTION_ERROR_NOT_ENOUGH_SPACE);
				break;
				
			case SyncHandler.HWhat.UPLOAD_ERROR_INSUFFICIENT_SPACE_MIDDLE_OF_SYNC:
				
				// Only a Long is read; anything else keeps the size from an earlier message.
				if(msg.obj != null && msg.obj instanceof Long){
					try{
						neededSpaceForBackup = (Long) msg.obj;
					}
					catch(Exception e){
						neededSpaceForBackup = 0;
					}
				}
				
				showDialogNoThrow(DIALOG_INSUFFICIENT_SPACE_ON_SERVER);
				// In the background the screen is reopened by sending its own intent, cloned so
				// the extras stay, with CLEAR_TOP and SINGLE_TOP so the existing instance comes
				// forward.
				if(isApplicationInBackground()){
					Intent startIntent = (Intent) getIntent().clone();
					startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startIntent.setClass(this, SyncActivity.class);
					PendingIntent pendingOpen = 
						PendingIntent.getActivity(this ,0,startIntent,PendingIntent.FLAG_UPDATE_CURRENT);
					pendingOpen.send();
				}
				break;
			case SyncHandler.HWhat.DOWNLOAD_START:
				if (actionType == BackupActionType.Restore || actionType == BackupActionType.MediaRestore) {
					header_subtitle_TextView.setText(R.string.Downloading_data_for_Restore);
				} else {
					header_subtitle_TextView.setText(R.string.Downloading_data_for_Backup);
				}
				break;
			case SyncHandler.HWhat.UPLOAD_START:
				if (actionType == BackupActionType.Restore || actionType == BackupActionType.MediaRestore) {
					header_subtitle_TextView.setText(R.string.Uploading_data_for_Restore);
				} else {
					header_subtitle_TextView.setText(R.string.Uploading_data_for_Backup);
				}
				break;
			case SyncHandler.HWhat.ERROR_CONNECTIVITY:
				syncBinder.mIsLastSyncSucceeded = false;
				// A BUSY reply queues the concurrent usage dialog even when arg1 asks to ignore
				// alerts.
				if(syncBinder.getLastResponceState() == AbstractTransaction.ServerResponse.BUSY ){
					dialogStack.push(DIALOG_CONCURRENT_USAGE);
				}
				else if(msg.arg1 != SyncHandler.HArg1.IGNORE_ERROR_ALERT){
					dialogStack.push(DIALOG_CONNECTION_ERROR);
				}
				break;
			}
		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, "Unable to process received message: [what = "+msg.what+"]", e);			
		}
		return false;
	}

	
	/**
	 * Redraws the last progress 70 ms after a list rebuild, on the UI thread; row holders that are
	 * still null are skipped in setProgressChange. The timer cancels itself after its single run,
	 * which ends its thread.
	 */
	private void invalidateProgressChange() {
		
		final Timer timer = new Timer();
		
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if(lastProgressChangeClass != null && lastProgressItemString != null){
							try{
								setProgressChange(lastProgressChangeClass, lastProgressItemString);
							}
							catch(Exception e){
								BackupLog.log(Level.SEVERE, "Unable to invalidate progress change", e);
							}
						}
					}
				});
				timer.cancel();
			}
		}, 70);
	}
	
	/**
	 * Draws every row from the given statistics class. The phase start is 0 for MonitorStat; for
	 * UploadStat it is 0.67 in a Backup and 0.34 otherwise; for DownloadStat it is 0.67 in a
	 * Restore and 0.34 otherwise. Each call resets each selected bar to 0 of 100 before filling
	 * it.
	 */
	private void setProgressChange(Class<? extends AbstractStat> chnagedCounterHandler, String item_string) {

		lastProgressChangeClass = chnagedCounterHandler;
		
		lastProgressItemString = item_string;
		
		StatCollection statCollection = GProp.statistics.getStatCollection(chnagedCounterHandler);

		float progress_so_far = 0;

		if (chnagedCounterHandler.equals(MonitorStat.class)) {
			progress_so_far = 0;
		} else if (chnagedCounterHandler.equals(UploadStat.class)) {
			if (actionType == BackupActionType.Backup) {
				progress_so_far = 0.67f;
			} else {
				progress_so_far = progressShare;
			}
		} else if (chnagedCounterHandler.equals(DownloadStat.class)) {
			if (actionType == BackupActionType.Restore) {
				progress_so_far = 0.67f;
			} else {
				progress_so_far = progressShare;
			}
		}

		for (int i=0; i<contentTypes.size(); i++) {

			SyncListAdapter.ViewHolder holder = syncAdapter.getItem(i); 

			if(null == holder){
				continue;
			}

			ProgressBar pb = holder.pBar;

			// Unselected rows are disabled, which also keeps later calls from giving them
			// progress.
			if ((currentItemsBitMask & contentTypes.get(i).bitWise) == 0) { // item not selected
				pb.setEnabled(false);
				continue;
			}

			TextView tView_ItemCount = holder.tView_ItemCount;
			final TextView tView_byteCount = holder.tView_byteCount;
			
			final AbstractStat counter = statCollection.getStat(contentTypes.get(i));

			pb.setProgress(0);
			pb.setMax(100);

			// File rows with a transfer counter show "done/total" items through the format string
			// and a byte ratio. For example, 512 of 2048 bytes gives 25. With a total of 0 bytes
			// the bar stays at 0 and the byte text is left unchanged.
			if (counter instanceof TransferStat && (contentTypes.get(i).getBitWise() & ContentType.File.getBitWise()) != 0) {

				tView_ItemCount.setText(String.format(item_string, counter.getProgressItemCount(), counter.getTotalItemsCount()));

				TransferStat trCounter = (TransferStat)counter; 

				long curProgress = trCounter.getProgressByteCount(); 
				long totalItem = trCounter.getItemByteCount();

				if (totalItem != 0) {
					tView_byteCount.setText(Utils2.formatSize(curProgress) + "/" + Utils2.formatSize(totalItem));
					int progress_so_far_val = 0;
					double  prog = trCounter.getProgressByteCount();
					double max  = trCounter.getItemByteCount();
					if(max != 0){						
						if(pb.isEnabled()){
							progress_so_far_val = (int)(prog/max*100);
						}
					}
					pb.setProgress(progress_so_far_val);
					pb.setMax(100);
				}
			} else if ((contentTypes.get(i).bitWise & ContentType.File.bitWise) == 0) {

				// Other rows show the phase start plus a share of the phase. For example, a Backup
				// upload with 5 of 10 items gives (0.67 + 0.34 × 0.5) × 100 = 84. With a total of
				// 0 the whole share is added, (0.67 + 0.34) × 100 = 101, and the bar keeps it
				// within its max of 100.
				final float cur = counter.getProgressItemCount(); 
				final float total = counter.getTotalItemsCount();

				float progressNorm = 0.0f;

				if(pb.isEnabled()){
					progressNorm = total == 0 ? 
							(progress_so_far+progressShare)*100 :
							(progress_so_far+progressShare*(cur/total))*100;
					pb.setProgress(total == 0 ? ((int)progressNorm) : (Math.round(progressNorm)));
				}


				// A value of 0 or above 100 is replaced by the bar's own progress, so the text
				// reads "0%" or "100%" rather than "101%".
				if(progressNorm == 0 || progressNorm > 100 ){
					progressNorm = pb.getProgress();
				}

				tView_byteCount.setText(percentFormat.format(progressNorm) + "%");
				pb.setMax(100);

			}
			else{
				// File rows without a transfer counter use the item total as the bar's max.
				pb.setMax(counter.getTotalItemsCount());
				if(pb.isEnabled()){
					pb.setProgress((Math.round((progress_so_far+progressShare*counter.getProgressItemCount())*100)));
				}
			}

		}
		
		syncAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Called with true at SYNC_START, which sets every selected bar to 0 of 0 with "0%", and with
	 * false at SYNC_END, which sets 100 of 100 with "100%".
	 */
	private void alignAllProgressBars(boolean forceComplete){

		for(int i = 0; i < contentTypes.size(); i++){
			if ((contentTypes.get(i).bitWise & currentItemsBitMask) != 0) { // item selected

				SyncListAdapter.ViewHolder holder = syncAdapter.getItem(i); 

				if(null == holder){
					continue;
				}
				
				ProgressBar pBar = holder.pBar;
				
				TextView tView_byteCount = holder.tView_byteCount;				
				
				pBar.setMax(forceComplete ? 0 : 100);
				pBar.setProgress(forceComplete ? 0 : 100);
				
				tView_byteCount.setText(forceComplete ? "0%" : "100%");
			}
		}
		
		syncAdapter.notifyDataSetChanged();
	}

	/**
	 * Updates the service's selection first, then rebuilds the rows and adapter. The adapter is
	 * built with currentItemsBitMask, so callers set that field before calling.
	 */
	private void changeContentSet(int itemsBitMask) {

		syncBinder.setCurrentSelectionBitMask(itemsBitMask);

		contentTypes = DBconstans.ContentType.getItemContents(itemsBitMask);

		ListView progressListView = ((ListView) findViewById(R.id.progress_lview));

		progressListView.setAdapter(
				syncAdapter = new SyncListAdapter(this, contentTypes, currentItemsBitMask)
				);
	}

	// back button asks to abort a running sync
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Resets SyncService.serviceInstance to 0, then asks to confirm an abort while a sync
		// handler exists, or finishes otherwise. Super is not called for back, so the default back
		// handling in Activity.onKeyDown is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SyncService.serviceInstance = 0;    
			try{
				if(syncBinder != null &&
						syncBinder.getSyncHandler() != null){
					showDialogNoThrow(DIALOG_CONFIRM_ABORT_SYNC);
				}
				else{
					this.finish();
				}
			}
			catch(Exception e){
				BackupLog.log(Level.SEVERE, "Critical error:", e);
				this.finish();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
