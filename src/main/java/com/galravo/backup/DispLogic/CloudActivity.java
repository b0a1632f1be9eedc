/*
 * Browses backed-up cloud content: a snapshot list, per-snapshot folder lists, media grids and
 * plain messages, each filled from a snapshot transaction whose callbacks build the views.
 * onCreate first asks resolveDirectItemLoading whether the intent names a snapshot type, and
 * possibly a media category, to jump to directly; otherwise contentLoadingLogic loads the listing
 * for the current ActivityState. Inside a file list, mHistoryItems acts as a folder stack that
 * loadFileListView, loadFileList and the back key push and pop in place. Selected items can be
 * downloaded after a free-space estimate while a wake lock is held, shared as a link, or deleted.
 * Single items are previewed either from a local preview cache kept by PreviewValidator or through
 * a link fetched from the server.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.SnapShot.DB_Helper;
import com.galravo.backup.AppData.SnapShot.SnapItem;
import com.galravo.backup.AppData.SnapShot.SnapItems;
import com.galravo.backup.AppData.SnapShot.SnapShot;
import com.galravo.backup.AppData.SnapShot.SnapShotList;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.BackupDialog.DialogType;
import com.galravo.backup.Protocol.AbstractTransaction;
import com.galravo.backup.Protocol.SnapShot.AbstractSnapTransaction.ISnapConnection;
import com.galravo.backup.Protocol.SnapShot.DeleteItemTransaction;
import com.galravo.backup.Protocol.SnapShot.GetAndSaveItems;
import com.galravo.backup.Protocol.SnapShot.GetItemTransaction;
import com.galravo.backup.Protocol.SnapShot.ServerOperationStatus;
import com.galravo.backup.Protocol.SnapShot.ShareItemTransaction;
import com.galravo.backup.Protocol.SnapShot.SnapShotItemsTransaction;
import com.galravo.backup.Protocol.SnapShot.SnapShotsTransaction;
import com.galravo.backup.R;
import com.galravo.backup.utils.StatFsWrapper;
import com.galravo.backup.utils.Utils2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;

/**
 * One class serves every level of the cloud browser. ActivityState picks what an instance shows.
 * Deeper levels open new instances through the "com.galravo.backup.CloudView" action, with state,
 * snapshot and history passed as extras.
 */
public class CloudActivity extends AbstractActivity{

	/**
	 * Intent extra keys read by contentLoadingLogic and written by the click listeners and by
	 * resolveDirectItemLoading; EXTRA_STATE carries an ActivityState and
	 * EXTRA_HISTORY_ITEM_ID_LIST a serialized ArrayList of SnapItem.
	 */
	public static final String EXTRA_STATE = "EXTRA_STATE";
	public static final String EXTRA_MESSAGE_DATA = "EXTRA_MESSAGE_DATA";
	public static final String EXTRA_SUB_TITLE_DATA = "EXTRA_SUB_TITLE_DATA";
	public static final String EXTRA_SNAP_SHOT_ITEM = "EXTRA_SNAP_SHOT_ITEM";
	public static final String EXTRA_HISTORY_ITEM_ID_LIST = "EXTRA_HISTORY_ITEM_ID_LIST";
	public static final String EXTRA_DESTINATION_ID = "EXTRA_DESTINATION_ID";
	/**
	 * These two carry enum ordinals as ints; resolveDirectItemLoading indexes values() with them,
	 * so -1 or an out-of-range number yields no type rather than an error.
	 */
	public static final String EXTRA_SNAPSHOT_TYPE = "EXTRA_SNAPSHOT_TYPE";
	public static final String EXTRA_SNAPSHOT_CONTENT_TYPE = "EXTRA_SNAPSHOT_CONTENT_TYPE";

	private static final boolean isToUseBackIcon = false;

	/**
	 * Message shows text only, SnapshotList the top list, FileList a folder or category list,
	 * MediaFileList an ungrouped item list and MediaGrid a date-grouped grid.
	 */
	public enum ActivityState{
       Message, SnapshotList, FileList, MediaFileList, MediaGrid
	}

	/**
	 * Maps a file extension to the drawable shown for it; matching ignores case and the first
	 * constant whose extension matches wins.
	 */
	public enum IconSupportedFileExtension{
		_3g2("3g2",R.drawable.ico_type_video),
		_3gp("3gp",R.drawable.ico_type_video),
		_3gp2("3gp2",R.drawable.ico_type_video),
		_3gpp("3gpp",R.drawable.ico_type_video),
		avi("avi",R.drawable.ico_ext_avi),
		aif("aif",R.drawable.ico_type_audio),
		aifc("aifc",R.drawable.ico_type_audio),
		aiff("aiff",R.drawable.ico_type_audio),
		arm("arm",R.drawable.ico_type_audio),
		bmp("bmp",R.drawable.ico_type_audio),
		bwf("bwf",R.drawable.ico_type_audio),
		cdda("cdda",R.drawable.ico_type_audio),
		doc("doc",R.drawable.ico_ext_doc),
		docx("docx",R.drawable.ico_ext_doc),
		jpg("jpg",R.drawable.ico_ext_jpg),
		jpeg("jpeg",R.drawable.ico_ext_jpg),
		gif("gif",R.drawable.ico_type_image),
		m4a("m4a",R.drawable.ico_type_audio),
		m4b("m4b",R.drawable.ico_type_audio),
		m4p("m4p",R.drawable.ico_type_audio),
		m4v("m4v",R.drawable.ico_type_audio),
		mov("mov",R.drawable.ico_ext_mov),
		mp3("mp3",R.drawable.ico_ext_mp3),
		mp4("mp4",R.drawable.ico_ext_mp4),
		mpeg("mpeg",R.drawable.ico_type_video),
		mpg("mpg",R.drawable.ico_type_video),
		mqt("mqt",R.drawable.ico_file),
		png("png",R.drawable.ico_ext_png),
		pdf("pdf",R.drawable.ico_ext_pdf),
		ppt("ppt",R.drawable.ico_ext_ppt),
		pptx("pptx",R.drawable.ico_ext_ppt),
		qt("qt",R.drawable.ico_type_video),
		swa("swa",R.drawable.ico_type_audio),
		wav("wav",R.drawable.ico_type_audio),
		tif("tif",R.drawable.ico_type_image),
		tiff("tiff",R.drawable.ico_type_image),
		txt("txt",R.drawable.ico_ext_txt),
		xls("xls",R.drawable.ico_ext_xls),
		xlsx("xlsx",R.drawable.ico_ext_xls),
		fla("fla",R.drawable.ico_ext_fla),
		swf("swf",R.drawable.ico_ext_swf),
		rar("rar",R.drawable.ico_ext_rar),
		zip("zip",R.drawable.ico_ext_zip);
		final String file_extension ;
		final int icon_resource_id ;
		IconSupportedFileExtension(String file_extension, int icon_resource_id){
			this.file_extension = file_extension;
			this.icon_resource_id = icon_resource_id;
		}
		/**
		 * Accepts a bare extension or a whole file name: only the text after the last dot is
		 * compared, so "Photo.JPG" gives jpg and "archive.tar.zip" gives zip, while a name with no
		 * dot is compared whole. Null or empty input, or no match, returns null.
		 */
		public static IconSupportedFileExtension resolveByExtension(String file_extension){
			if(TextUtils.isEmpty(file_extension))return null;

			int indexOfDot ;
			indexOfDot = file_extension.lastIndexOf('.');
			if(indexOfDot != -1){
				file_extension = file_extension.substring(indexOfDot + 1);
			}

			for (IconSupportedFileExtension extension : IconSupportedFileExtension.values()){
				if(extension.file_extension.equalsIgnoreCase(file_extension))return extension;
			}
			return null;
		}

		/**
		 * -1 means no icon is mapped, so callers must check it before using the result as a
		 * resource id.
		 */
		public static int resolveResourceIdByExtension(String file_extension){
			IconSupportedFileExtension iconSupportedFileExtension = resolveByExtension(file_extension);
			if(iconSupportedFileExtension != null)return iconSupportedFileExtension.icon_resource_id;
			return -1;
		}

	}

	/**
	 * Stays null until contentLoadingLogic reads EXTRA_STATE; while null, onPrepareOptionsMenu
	 * returns false.
	 */
	private ActivityState mActivityState = null;
	private SnapShot mSnapshot = null;
	/**
	 * Folder stack for file browsing: null entries mark the virtual root and the last entry is the
	 * folder on screen, so [null, null] is the top level and the entry at size-2 is the parent. It
	 * is handed to child screens through EXTRA_HISTORY_ITEM_ID_LIST.
	 */
	private ArrayList<SnapItem> mHistoryItems = null;
	/**
	 * Passed to both delete transactions, as an empty string while null.
	 */
	private String mBackItemID = null;
	/**
	 * Folder or category ID taken from EXTRA_DESTINATION_ID; it is the listing target, and at the
	 * virtual root it is also the cache key cleared after a file delete.
	 */
	private String mDestinationID = null;
	/**
	 * Count last shown by setSubtitleItemCount; the media delete path subtracts deleted items from
	 * it and closes the screen once it falls below one.
	 */
	private int mItemCount = 0;

	private ListView mCurrentListView = null;
	private CloudMainAdapter mCMainAdapter = null;
	/**
	 * Which of these two adapters is non-null decides the menu built in onPrepareOptionsMenu and
	 * the path taken by the back key.
	 */
	private CloudMediaItemsAdapter mCRAdapter = null;
	private CloudFileListAdapter mCFLAdapter = null;

	/**
	 * Set by onCreateDialog for DIALOG_FILE_DOWNLOAD_IN_PROGRESS and updated by the downloadFiles
	 * callbacks.
	 */
	private BackupDialog mProgressDialog = null;
	/**
	 * Static, so the listing most recently loaded in any instance decides it; the static
	 * acquireLinkAndPreviewSnapItem reads it to refuse video previews while it is false.
	 */
	private static boolean isStreamingEnabled = true;

	/**
	 * Dialog IDs for showDialogNoThrow and onCreateDialog; some are also passed to
	 * BackupDialog.Builder for dialogs built and shown on the spot.
	 */
	public static final int DIALOG_CANCEL_SELECTION_STATE = 100;
	public static final int DIALOG_ACCEPT_MEDIA_ITEMS_DELETE = 101;
	public static final int DIALOG_ACCEPT_FILE_ITEMS_DELETE = 102;
	public static final int DIALOG_MEDIA_DOWNLOAD_ACCEPT = 103;
	public static final int DIALOG_FILES_DOWNLOAD_ACCEPT = 104;
	public static final int DIALOG_FILE_DOWNLOAD_IN_PROGRESS = 105;
	public static final int DIALOG_FILE_DOWNLOAD_REPORT = 106;
	public static final int DIALOG_FILE_SHARE_PREPARE = 107;
	public static final int DIALOG_FILE_SHARE_ERROR = 108;
	public static final int DIALOG_PREVIEW_TEMPORARY_NOT_AVAILABLE = 109;
	public static final int DIALOG_PREVIEW_IN_PROGRESS = 110;
	public static final int DIALOG_DELETE_IN_PROGRESS = 111;
	public static final int DIALOG_PLEASE_WAIT = 112;

	/**
	 * Returns early when GProp reports a low-memory close, leaving every field unset. Otherwise a
	 * resolved direct target replaces this screen with the resolved intent and no transition
	 * animation, while a null result falls back to contentLoadingLogic unless
	 * isToProceedWithIndirectLoading returns false.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(GProp.low_memory_application_close_indicated())return;
		try {
			mCRAdapter = null;
			mCFLAdapter = null;
			resolveDirectItemLoading(getIntent(), new OnResolveDirectItemLoading() {
				@Override
				public void onStart() {}

				@Override
				public void onResolved(Intent intent) {
					if(intent == null){
						if(isToProceedWithIndirectLoading())contentLoadingLogic();
					}else{
						// This screen finishes so that only the resolved target remains.
						finish();
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						overridePendingTransition(0, 0);
				        startActivity(intent);
					}
				}
			});
		} catch (Exception e) {
			// Any exception during setup closes the screen instead of leaving it half built.
			BackupLog.log(Level.SEVERE, "Exception upon creation", e);
			finish();
		}
	}

	/**
	 * Reads state and history from the intent and starts the transaction for that state; views are
	 * set only inside the transaction callbacks, so the layout stays unchanged until data arrives
	 * or an error dialog shows.
	 */
	private void contentLoadingLogic() {

		// A missing state extra gives null, which is defaulted below; a NullPointerException here
		// also falls back to SnapshotList.
		try {
			mActivityState = (ActivityState) getIntent().getSerializableExtra(EXTRA_STATE);
		} catch (NullPointerException e) {
			mActivityState = ActivityState.SnapshotList;
		}

		// Without a history extra the stack starts as [null], a single root marker.
		if((mHistoryItems = (ArrayList<SnapItem>) getIntent().getSerializableExtra(EXTRA_HISTORY_ITEM_ID_LIST)) == null){
			mHistoryItems = new ArrayList<SnapItem>();
			mHistoryItems.add(null);//null value to mark Virtual Root
		}

		if (mActivityState == null) mActivityState = ActivityState.SnapshotList;

		switch (mActivityState)
		{
		case SnapshotList:
			// One-element array so the cancel listener, built before the transaction exists, can
			// still reach it and abort it.
			final SnapShotsTransaction[] sTrans =  new SnapShotsTransaction[1];
			final BackupDialog progressDialog = new BackupDialog.Builder()
			.setDialogType(DialogType.PROGRESS_INDETERMINATE)
			.setBodyTextViewData(R.string.My_Cloud_DIALOG_MESSAGE_LOADING_DATA)
			.setCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					sTrans[0].abort();
				}
			})
			.build(this);

			// Cancelling the progress dialog aborts the transaction, and an aborted load closes
			// the screen.
			sTrans[0] = new SnapShotsTransaction(this, new ISnapConnection<SnapShotsTransaction>() {

				@Override
				public void onConnectionStart(SnapShotsTransaction vTrans) {
					try {
						progressDialog.show();
					} catch (Exception e) {
					}
				}

				@Override
				public void onConnectionError(SnapShotsTransaction vTrans, Exception exception) {
					progressDialog.dismiss();
					showDialogNoThrow(C.DIALOG_CONNECTION_ERROR);
				}

				@Override
				public void onConnectionEnd(SnapShotsTransaction vTrans) {
					progressDialog.dismiss();
					setContentView(R.layout.cloud_title_list);
					setText(header_subtitle_TextView, R.string.My_Cloud);
					mCurrentListView = (ListView)findViewById(R.id.cloudListView);
					mCurrentListView.setAdapter((mCMainAdapter = new CloudMainAdapter(CloudActivity.this ,vTrans.getSnapshotList())));
					// The second root marker makes the stack [null, null] before FileList children
					// receive it, so their back key stops at the top level and loadFileListView
					// finds a null parent there.
					mHistoryItems.add(null);//null value to mark Virtual Root
					mCurrentListView.setOnItemClickListener(getMainAdapterItemClickListener());
				}

				@Override
				public void onConnectionAborted(SnapShotsTransaction vTrans) {
					finish();
				}
			});
			sTrans[0].connect();
			break;

		// Shows the message extra as HTML, or a generic failure text when it is missing; a
		// WEB_UPLOAD snapshot then gets the Internet cloud subtitle, which a non-empty
		// EXTRA_SUB_TITLE_DATA overrides.
		case Message:
			mSnapshot = (SnapShot) getIntent().getSerializableExtra(EXTRA_SNAP_SHOT_ITEM);
			String msg = getIntent().getStringExtra(EXTRA_MESSAGE_DATA);
			if(msg == null) setCloudTextContentView(R.string.Procedure_failure);
			else setCloudTextContentView(msg);
			if(mSnapshot.getType() == SnapShot.Type.WEB_UPLOAD){
				header_subtitle_TextView.setText(
						(String)getResources().getText(R.string.My_Internet_Cloud)
						);
			}
			String title = getIntent().getStringExtra(EXTRA_SUB_TITLE_DATA);
			if(!TextUtils.isEmpty(title)) setText(header_subtitle_TextView,title);
			break;

		case MediaGrid:
		case MediaFileList:
			// Both media states load the same listing and differ only in the grouping class passed
			// at the end: NoGrouping for MediaFileList, DateGrouping for MediaGrid.
			mSnapshot = (SnapShot) getIntent().getSerializableExtra(EXTRA_SNAP_SHOT_ITEM);
			mDestinationID  = getIntent().getStringExtra(EXTRA_DESTINATION_ID);
			final SnapShotItemsTransaction mediaTrans = new SnapShotItemsTransaction(this, new ISnapConnection<SnapShotItemsTransaction>() {
				@Override
				public void onConnectionStart(SnapShotItemsTransaction vTrans) {
					try {
						showDialogNoThrow(DIALOG_PLEASE_WAIT);
					} catch (Exception cs) {
					}
				}

				@Override
				public void onConnectionError(SnapShotItemsTransaction vTrans,Exception exception) {
					try{
					removeDialogNoThrow(DIALOG_PLEASE_WAIT);
					showDialogNoThrow(C.DIALOG_CONNECTION_ERROR);
					}catch(Exception e){}
				}

				@Override
				public void onConnectionEnd(SnapShotItemsTransaction vTrans) {
					removeDialogNoThrow(DIALOG_PLEASE_WAIT);
					// Every completed listing refreshes the shared streaming flag.
					isStreamingEnabled = vTrans.getSnapItemList().isStreamingEnabled();
					// An empty listing shows the caller's message or the snapshot type's empty
					// text, with a count of zero.
					if(vTrans.getSnapItemList().getCount() < 1){
						String msgStr = getIntent().getStringExtra(EXTRA_MESSAGE_DATA);
						if(msgStr == null || msgStr.length() <= 0){
							msgStr = (String)getResources().getText(mSnapshot.getType().resourceIsEmpty);
						}
						setCloudTextContentView(msgStr);
						setSubtitleItemCount(0);
					}else{
						if (mActivityState == ActivityState.MediaGrid){
							setContentView(R.layout.cloud_item_pack_list);
							setSubtitleItemCount(vTrans.getItemCount());
							mCRAdapter = new CloudMediaItemsAdapter(CloudActivity.this, mSnapshot.getID(), 
									vTrans.getSnapItemList().getItems(), new CloudMediaItemsAdapter.ICallBack() {
										@Override
										public void selectionModeChanged(boolean selectionState) {
											setHeaderStyle(selectionState ? Header_Style.STYLE2 : Header_Style.STYLE1);
											if(selectionState){
												setText(headerTextView, String.format( (String)getText(R.string.My_Cloud_Media_Items_selected),  0 ));
											}
										}
										@Override
										public void selectionItemCountChanged(int itemCount) {
											if(mCRAdapter.isInSelectionMode()){
												setText(headerTextView, String.format(
														(String)getText(R.string.My_Cloud_Media_Items_selected),  itemCount));
											}
										}
									});

							CloudCustomGridView cgv = (CloudCustomGridView) findViewById(R.id.lv_items_packs);
							cgv.setHeader((TextView)findViewById(R.id.tv_items_title));
							cgv.setAdapter(mCRAdapter);

						}else{
							// The subtitle is set before the trim below, so it still reads the
							// content type of the category entry at the end of the stack.
							if(mSnapshot.getType() == SnapShot.Type.MOBILE){
								setSubtitleItemCount(vTrans.getItemCount());
							}
							// Pops entries back to the nearest null marker without ever removing
							// index 0, e.g. [null, null, audio] becomes [null, null], so the file
							// list treats this level as its top.
							for(int i = mHistoryItems.size()-1 ; i >0 && mHistoryItems.get(i) != null ; i-- )mHistoryItems.remove(i);
							loadFileListView(mSnapshot, vTrans.getSnapItemList());
						}
					}
				}

				@Override
				public void onConnectionAborted(SnapShotItemsTransaction vTrans) {
					try {
						removeDialogNoThrow(DIALOG_PLEASE_WAIT);
					} catch (Exception cs) {
					}
				}
			}, mSnapshot.getID(), mSnapshot.getType(),mDestinationID,(mActivityState == ActivityState.MediaFileList) ? SnapItems.NoGrouping.class : SnapItems.DateGrouping.class);
			mediaTrans.loadSnapShotItems();
			break;

		case FileList:
			// Loads the first level of a snapshot; the snapshot type decides below whether
			// categories or folders are shown.
			mSnapshot = (SnapShot) getIntent().getSerializableExtra(EXTRA_SNAP_SHOT_ITEM);
			mDestinationID  = getIntent().getStringExtra(EXTRA_DESTINATION_ID);
			new SnapShotItemsTransaction(this, new ISnapConnection<SnapShotItemsTransaction>() {
				@Override
				public void onConnectionStart(SnapShotItemsTransaction vTrans) {
					try {
						showDialogNoThrow(DIALOG_PLEASE_WAIT);
					} catch (Exception cs) {
					}
				}

				@Override
				public void onConnectionError(SnapShotItemsTransaction vTrans,Exception exception) {
					removeDialogNoThrow(DIALOG_PLEASE_WAIT);
					showDialogNoThrow(C.DIALOG_CONNECTION_ERROR);
				}

				@Override
				public void onConnectionEnd(SnapShotItemsTransaction vTrans) {
					removeDialogNoThrow(DIALOG_PLEASE_WAIT);
					isStreamingEnabled = vTrans.getSnapItemList().isStreamingEnabled();
					SnapItems<?> items = vTrans.getSnapItemList();
					String msg = getIntent().getStringExtra(EXTRA_MESSAGE_DATA);
					// An empty listing shows a message and a zero count and stops without building
					// a list.
					if(items.getCount() < 1){
						if(msg == null || msg.length() <= 0){
							setCloudTextContentView(mSnapshot.getType().resourceIsEmpty);
						}else setCloudTextContentView(msg);
						setText(header_subtitle_TextView, "0 " + getResources().getText(R.string.Items));
						return;
					}
					switch (mSnapshot.getType()) {
					// A phone snapshot first shows its media categories, taken from the first
					// group of the listing; picking one opens a media child through
					// getTypeAdapterItemSelectionListener.
					case MOBILE:
						setContentView(R.layout.cloud_title_list);
						setText(header_subtitle_TextView, R.string.My_Phone_Cloud);
						mCurrentListView = (ListView)findViewById(R.id.cloudListView);
						Vector<SnapItem> mediaListFromCloud = items.getItems().get(items.getItems().firstKey());
						mCurrentListView.setAdapter(
								new CloudMediaTypeAdapter(CloudActivity.this ,mediaListFromCloud));
						mCurrentListView.setOnItemClickListener(getTypeAdapterItemSelectionListener(msg));
						break;
					// Web and PC snapshots go straight to the folder list; PC also puts the
					// snapshot name in the header.
					case WEB_UPLOAD:
						loadFileListView(mSnapshot, items);
						break;
					case PC:
						setText(headerTextView, mSnapshot.getName());
						loadFileListView(mSnapshot, items);
						break;
					}
				}

				@Override
				public void onConnectionAborted(SnapShotItemsTransaction vTrans) {
					removeDialogNoThrow(DIALOG_PLEASE_WAIT);
				}
			}, mSnapshot.getID(), mSnapshot.getType(),mDestinationID).loadSnapShotItems();

			break;

		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		CloudThumbBitmapWorkerTask.cancelAllBackgroundTasks();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(menu != null)menu.clear();
		MenuInflater inflater = new MenuInflater(this);
		if(mActivityState == null)return false;
		switch (mActivityState) {
		case MediaGrid:
			// In selection mode the group of actions that need a selection is dropped while
			// nothing is selected; outside it the refresh entry may be revealed.
			if(mCRAdapter != null){
				if(mCRAdapter.isInSelectionMode()){
					inflater.inflate(R.menu.cloud_media_in_selection_mode, menu);
					if(mCRAdapter.getSelectionCount() < 1)menu.removeGroup(R.id.menu_cloud_media_some_selected);
					break;
				}else{
					inflater.inflate(R.menu.cloud_media_not_in_selection_mode, menu);
					addRefreshMenu(menu, R.id.menu_cloud_media_refresh_page);
					break;
				}
			}else{
				// A MediaGrid screen without a grid adapter gets the file menu, and no menu at all
				// when its file adapter holds no files.
				if(mCFLAdapter == null || mCFLAdapter.getItemCount(SnapItem.Type.FILE) <= 0)return false;
				inflater.inflate(R.menu.cloud_file_menu, menu);
				if(mCFLAdapter.getSelectedCount() < 1)menu.removeGroup(R.id.menu_cloud_files_some_selected);
				// Select all is removed once every file is already selected.
				if(mCFLAdapter.getItemCount(SnapItem.Type.FILE) == mCFLAdapter.getSelectedCount()){
					menu.removeItem(R.id.menu_cloud_files_select_all);
				}
				if(mCFLAdapter.getSelectedCount() < 1){
					addRefreshMenu(menu, R.id.menu_cloud_file_refresh_page);
				}
			}
			break;
		case MediaFileList:
		case FileList:
			// Without a file adapter the flow reaches return false; the catch sends a null
			// dereference the same way.
			try {
				if(mCFLAdapter != null){
					inflater.inflate(R.menu.cloud_file_menu, menu);
					// Go to root is hidden in the media file list.
					if(mActivityState == ActivityState.MediaFileList)menu.removeItem(R.id.menu_cloud_files_goto_root);
					if(mCFLAdapter.getItemCount(SnapItem.Type.FILE) == 0)menu.removeGroup(R.id.menu_cloud_files_all_selection);
					if(mCFLAdapter.getSelectedCount() < 1)menu.removeGroup(R.id.menu_cloud_files_some_selected);
					if(mCFLAdapter.getSelectedCount() < 1){
						addRefreshMenu(menu, R.id.menu_cloud_file_refresh_page);
					}
					break;
				}
			} catch (NullPointerException e) {}
			return false;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Reveals the refresh item only for snapshot types that SnapShot.isCachedType reports as
	 * cached; returns false when it stays hidden or the lookup throws, e.g. with no snapshot or no
	 * such menu item.
	 */
	private boolean addRefreshMenu(Menu menu, int res_id){
		try {
			if(SnapShot.isCachedType(mSnapshot.getType())){
				menu.findItem(res_id).setVisible(true);
				return true;
			}
		} catch (Exception e) {}
		return false;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch(item.getItemId()) {

		case R.id.menu_cloud_media_select_none:
			mCRAdapter.clearAllSelections();
			break;
		case R.id.menu_cloud_media_select_all:
			mCRAdapter.selectAll();
			break;
		case R.id.menu_cloud_media_refresh_page:
		case R.id.menu_cloud_file_refresh_page:
			// Refresh clears the snapshot cache and closes this screen.
			refreshCache();
			break;
		case R.id.menu_cloud_media_save:
			// spaceCheck holds {free bytes, bytes needed}. When free space does not exceed the
			// need, e.g. 500 MB free for 600 MB selected, a warning appears, with both sizes only
			// when no removable card is counted, and its positive button (which == -1,
			// BUTTON_POSITIVE) still downloads; otherwise a plain confirmation opens.
			final  long[] spaceCheck = validateFreeSizeToDownloadCandidate(mCRAdapter.getRawSnapItems());
			if(spaceCheck[0] <= spaceCheck[1]){
				BackupDialog.Builder bdialog = new BackupDialog.Builder()
				.setBodyTextViewData((!isExternalStorageAvailable(this))? String.format(
						getString(R.string.My_Cloud_Selection_media_items_save_all_warning), 
						Utils2.formatSize(spaceCheck[1]),
						Utils2.formatSize(spaceCheck[0])) : getString(R.string.My_Cloud_Selection_media_items_save_all_warning2)
						)
						.setNegativeButtonData(R.string.Close)
						.setCancelable(false)
						.setClickListener(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if(-1 == which)
									downloadFiles(mSnapshot.getID(), mCRAdapter.getRawSnapItems(), true);
							}
						});
				bdialog.build(this).show();
			}else{
				showDialogNoThrow(DIALOG_MEDIA_DOWNLOAD_ACCEPT);
			}
			break;
		case R.id.menu_cloud_media_share:
			// Array holder because the transaction's callbacks are created before the dialog; the
			// dialog is built before connect so onConnectionStart can show it.
			final BackupDialog[] shareDialog = new BackupDialog[1];
			final ShareItemTransaction shTrans = new ShareItemTransaction(new ISnapConnection<ShareItemTransaction>() {
				@Override
				public void onConnectionStart(ShareItemTransaction cTrans) {
					shareDialog[0].show();
				}
				@Override
				public void onConnectionError(ShareItemTransaction cTrans, Exception exception) {
					shareDialog[0].dismiss();
					showDialogNoThrow(DIALOG_FILE_SHARE_ERROR);
				}
				@Override
				public void onConnectionEnd(ShareItemTransaction cTrans) {
					shareDialog[0].dismiss();
					try{
						// The shared text is the server message, or a default text when empty,
						// followed by the link on a new line, offered through a chooser.
						Intent intent = new Intent(Intent.ACTION_SEND);
						if(TextUtils.isEmpty(cTrans.getMessage()))
							intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.My_Cloud_Share_message) + "\n" + cTrans.getLink());
						else
							intent.putExtra(Intent.EXTRA_TEXT, cTrans.getMessage() + "\n" + cTrans.getLink());
						intent.setType("text/plain");
						startActivity(Intent.createChooser(intent, getResources().getText(R.string.My_Cloud_Share_chooser_title)));
					}catch (Exception e) {
						BackupLog.log(Level.WARNING, "Unable to share items ", e);
						new BackupDialog.Builder().setTitleTextViewData(R.string.My_Cloud_DIALOG_MESSAGE_UNABLE_TO_SHARE_ITEMS).build(CloudActivity.this).show();
					}
					// Selection is cleared and selection mode left whether or not the share intent
					// started.
					mCRAdapter.clearAllSelections();
					mCRAdapter.setSelectionMode(false);
				}
				@Override
				public void onConnectionAborted(ShareItemTransaction cTrans) {
					shareDialog[0].dismiss();
				}
			}, mSnapshot.getID(),mCRAdapter.getRawSnapItems());
			shareDialog[0] = new BackupDialog.Builder(DIALOG_FILE_SHARE_PREPARE).setBodyTextViewData(
					R.string.My_Cloud_DIALOG_ITEMS_SHARE_PREPARE_MESSAGE)
					.setCancelListener(new android.content.DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							shTrans.abort();
						}
					}).build(this);
			shTrans.connect();
			break;
		case R.id.menu_cloud_media_delete:
			// The confirmation opens only when something is selected; the delete itself runs from
			// that dialog.
			if(mCRAdapter.getSelectionCount() > 0)showDialogNoThrow(DIALOG_ACCEPT_MEDIA_ITEMS_DELETE);
			break;
		case R.id.menu_cloud_set_selection_state:
			mCRAdapter.setSelectionMode(true);
			break;

		case R.id.menu_cloud_files_select_all:
			mCFLAdapter.selectAll();
			break;
		case R.id.menu_cloud_files_deselect_all:
			mCFLAdapter.clearAllSelections();
			break;
		case R.id.menu_cloud_files_save:
			// Same free-space logic as the media save; this warning passes true for hideSavedMSG,
			// while DIALOG_FILES_DOWNLOAD_ACCEPT passes it only for MediaFileList.
			final  long[] spaceCheck2 = validateFreeSizeToDownloadCandidate(mCFLAdapter.getRawSnapItems());
			if(spaceCheck2[0] <= spaceCheck2[1]){
				BackupDialog.Builder bdialog = new BackupDialog.Builder()
				.setBodyTextViewData(!isExternalStorageAvailable(this)? String.format(
						getString(R.string.My_Cloud_Selection_media_items_save_all_warning), 
						Utils2.formatSize(spaceCheck2[1]),
						Utils2.formatSize(spaceCheck2[0])) : getString(R.string.My_Cloud_Selection_media_items_save_all_warning2)
						)
						.setNegativeButtonData(R.string.Cancel)
						.setCancelable(false)
						.setClickListener(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if(-1 == which )downloadFiles(mSnapshot.getID(), mCFLAdapter.getRawSnapItems(),true);
							}
						});
				bdialog.build(this).show();
			}else{
				showDialogNoThrow(DIALOG_FILES_DOWNLOAD_ACCEPT);
			}
			break;
		case R.id.menu_cloud_files_delete:
			if(mCFLAdapter.getSelectedCount() >0)showDialogNoThrow(DIALOG_ACCEPT_FILE_ITEMS_DELETE);
			break;
		case R.id.menu_cloud_files_share:
			final BackupDialog[] shareDialog2 = new BackupDialog[1];
			final ShareItemTransaction shTrans2 = new ShareItemTransaction(new ISnapConnection<ShareItemTransaction>() {
				@Override
				public void onConnectionStart(ShareItemTransaction cTrans) {
					shareDialog2[0].show();
				}
				@Override
				public void onConnectionError(ShareItemTransaction cTrans, Exception exception) {
					shareDialog2[0].dismiss();
					showDialogNoThrow(DIALOG_FILE_SHARE_ERROR);
				}
				@Override
				public void onConnectionEnd(ShareItemTransaction cTrans) {
					shareDialog2[0].dismiss();
					Intent intent = new Intent(Intent.ACTION_SEND);
					if(TextUtils.isEmpty(cTrans.getMessage()))
						intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.My_Cloud_Share_message) + "\n" +  cTrans.getLink());
					else
						intent.putExtra(Intent.EXTRA_TEXT, cTrans.getMessage() + "\n" +  cTrans.getLink());
					intent.setType("text/plain");
					startActivity(Intent.createChooser(intent, getResources().getText(R.string.My_Cloud_Share_chooser_title)));
					// Here selections are cleared after the chooser starts, and selection mode is
					// not touched.
					mCFLAdapter.clearAllSelections();
				}
				@Override
				public void onConnectionAborted(ShareItemTransaction cTrans) {
				}
			}, mSnapshot.getID(),mCFLAdapter.getRawSnapItems());
			shareDialog2[0] = new BackupDialog.Builder(DIALOG_FILE_SHARE_PREPARE).setBodyTextViewData(
					R.string.My_Cloud_DIALOG_ITEMS_SHARE_PREPARE_MESSAGE)
					.setCancelListener(new android.content.DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							shTrans2.abort();
						}
					}).build(this);
			shTrans2.connect();
			break;
		// Closes this screen, leaving the one beneath it.
		case R.id.menu_cloud_files_goto_root:
			finish();
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK){
			CloudThumbBitmapWorkerTask.cancelAllBackgroundTasks();
			if(mCRAdapter != null && mCRAdapter.isInSelectionMode()){
				if(mCRAdapter.getSelectionCount() > 0)
					showDialogNoThrow(DIALOG_CANCEL_SELECTION_STATE);
				else
					mCRAdapter.setSelectionMode(false);
				return true;
			}
			//switching to parent file level view                              
			if(mCFLAdapter != null && mHistoryItems.size() > 2){
				SnapItem backItem = mHistoryItems.get(mHistoryItems.size() - 2);
				mHistoryItems.remove(mHistoryItems.size()-1);
				loadFileList(mSnapshot, backItem , false);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A failure to clear the cache is only logged; the screen closes either way.
	 */
	private void refreshCache(){
		CloudThumbBitmapWorkerTask.cancelAllBackgroundTasks();
		try{
			DB_Helper mDBHelper  = DB_Helper.getInstance(CloudActivity.this);
			mDBHelper.clearSnapshotCache();
		}catch (Exception e) {
			BackupLog.log(Level.SEVERE, "refreshCache", e);
		}
		finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PREVIEW_IN_PROGRESS:
			return new BackupDialog.Builder(id)
			.setDialogType(DialogType.PROGRESS_INDETERMINATE)
			.setCancelable(false)
			.setBodyTextViewData(getResources().getText(R.string.Please_wait)+": "+ id)
			.build(CloudActivity.this);

		case DIALOG_DELETE_IN_PROGRESS:
			return new BackupDialog.Builder(id)
			.setCancelable(true)
			.setBodyTextViewData(R.string.My_Cloud_DIALOG_DELETE_INPROGRESS)
			.build(CloudActivity.this);

		case DIALOG_CANCEL_SELECTION_STATE:
			return new BackupDialog.Builder(id)
			.setDialogType(DialogType.CONFIRM)
			.setBodyTextViewData(R.string.My_Cloud_Selection_discard_message)
			.setPositiveButtonData(R.string.Yes)
			.setNegativeButtonData(R.string.No)
			.setClickListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// Yes discards the selection and leaves selection mode; No only closes the
						// dialog.
						mCRAdapter.clearAllSelections();
						mCRAdapter.setSelectionMode(false);
						removeDialogNoThrow(DIALOG_CANCEL_SELECTION_STATE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						removeDialogNoThrow(DIALOG_CANCEL_SELECTION_STATE);
						break;
					}
				}
			})
			.setCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialogNoThrow(DIALOG_CANCEL_SELECTION_STATE);
				}
			})
			.build(CloudActivity.this);

		case DIALOG_PLEASE_WAIT:
			return new BackupDialog.Builder(id)
					.setDialogType(DialogType.PROGRESS_INDETERMINATE)
					.setBodyTextViewData(R.string.My_Cloud_DIALOG_MESSAGE_LOADING_DATA)
					.build(CloudActivity.this);


		case DIALOG_ACCEPT_MEDIA_ITEMS_DELETE:
			return new BackupDialog.Builder(id)
			.setDialogType(DialogType.CONFIRM)
			.setBodyTextViewData(R.string.My_Cloud_Selection_media_items_delete_message)
			.setPositiveButtonData(R.string.Accept)
			.setNegativeButtonData(R.string.Decline)
			.setClickListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The confirmation is removed before the delete starts, whatever the answer.
					removeDialogNoThrow(DIALOG_ACCEPT_MEDIA_ITEMS_DELETE);
					if(DialogInterface.BUTTON_POSITIVE == which){
						(new DeleteItemTransaction(new ISnapConnection<DeleteItemTransaction>() {
							@Override
							public void onConnectionStart(DeleteItemTransaction vTrans) {
								showDialogNoThrow(DIALOG_DELETE_IN_PROGRESS);
							}
							@Override
							public void onConnectionError(DeleteItemTransaction vTrans, Exception exception) {
								removeDialogNoThrow(DIALOG_DELETE_IN_PROGRESS);
								showDialogNoThrow(C.DIALOG_CONNECTION_ERROR);
							}
							@Override
							public void onConnectionEnd(DeleteItemTransaction vTrans) {
								removeDialogNoThrow(DIALOG_DELETE_IN_PROGRESS);
								// Only the items the server reported as failed stay in the grid.
								mCRAdapter.deleteSelected(vTrans.getFiledItemIDList());  //removing the items from view
								// The count drops by the number actually deleted: with 20 items, 5
								// selected and 2 failed, the subtitle becomes 17. The screen
								// closes once the stored count is below one.
								setSubtitleItemCount(mItemCount - (vTrans.getSelectedItemCount() - vTrans.getFiledItemIDList().size()));
								if(mItemCount < 1)finish();
								// After a full success selection mode ends; otherwise a dialog
								// reports the deleted and failed counts.
								if(vTrans.isDeleteSucceeded())mCRAdapter.setSelectionMode(false);
								else new BackupDialog.Builder().setBodyTextViewData(
										String.format(
												CloudActivity.this.getResources().getString(R.string.My_Cloud_DIALOG_ITEMS_DELETE_ERROR_MESSAGE),
												String.valueOf(vTrans.getSelectedItemCount() - vTrans.getFiledItemIDList().size()),
												String.valueOf(vTrans.getFiledItemIDList().size())
												)
										).build(CloudActivity.this).show();
							}
							@Override
							public void onConnectionAborted(DeleteItemTransaction vTrans) {
								removeDialogNoThrow(DIALOG_DELETE_IN_PROGRESS);
							}
						}, mSnapshot.getID(),mBackItemID == null ? "" : mBackItemID,mCRAdapter.getRawSnapItems())).connect();
					}
				}
			})
			.setCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialogNoThrow(DIALOG_ACCEPT_MEDIA_ITEMS_DELETE);
				}
			})
			.build(CloudActivity.this);


		case DIALOG_ACCEPT_FILE_ITEMS_DELETE:
			return new BackupDialog.Builder(id)
			.setDialogType(DialogType.CONFIRM)
			.setBodyTextViewData(R.string.My_Cloud_Selection_file_items_delete_message)
			.setPositiveButtonData(R.string.Accept)
			.setNegativeButtonData(R.string.Decline)
			.setClickListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					removeDialogNoThrow(DIALOG_ACCEPT_FILE_ITEMS_DELETE);
					if(DialogInterface.BUTTON_POSITIVE == which){
						(new DeleteItemTransaction(new ISnapConnection<DeleteItemTransaction>() {
							@Override
							public void onConnectionStart(DeleteItemTransaction vTrans) {
								showDialogNoThrow(DIALOG_DELETE_IN_PROGRESS);
							}
							@Override
							public void onConnectionError(DeleteItemTransaction vTrans, Exception exception) {
								removeDialogNoThrow(DIALOG_DELETE_IN_PROGRESS);
								showDialogNoThrow(C.DIALOG_CONNECTION_ERROR);
							}
							@Override
							public void onConnectionEnd(DeleteItemTransaction vTrans) {
								removeDialogNoThrow(DIALOG_DELETE_IN_PROGRESS);
								// The view drops every selected file, then the cached listing of
								// this folder is removed, keyed by the last history entry's ID or
								// by mDestinationID at the virtual root.
								mCFLAdapter.deleteSelected();  //removing the items from view
								try {                          //remove db cached info
									DB_Helper mDBHelper  = DB_Helper.getInstance(CloudActivity.this);
									mDBHelper.removeSnapshotItemsContent(mSnapshot.getID(), 
											mHistoryItems.get(mHistoryItems.size()-1) == null ? mDestinationID : mHistoryItems.get(mHistoryItems.size()-1).getID(), 
											1);
								} catch (Exception e) {}
								
								// An emptied folder closes the screen when its parent is a root
								// marker; otherwise the stack pops and the parent reloads with
								// empty folders hidden. Exceptions, e.g. from a stack shorter than
								// two, are swallowed.
								if(mCFLAdapter.getItemCount() < 1){
									try {
										if(mHistoryItems.get(mHistoryItems.size()-2) == null)finish();
										else{
											SnapItem backItem = mHistoryItems.get(mHistoryItems.size()-2);
											mHistoryItems.remove(mHistoryItems.size()-1);
											loadFileList(mSnapshot, backItem , true);
										}
									} catch (Exception e) {}
								}
							}
							@Override
							public void onConnectionAborted(DeleteItemTransaction vTrans) {
								removeDialogNoThrow(DIALOG_DELETE_IN_PROGRESS);
							}
						}, mSnapshot.getID(),mBackItemID == null ? "" : mBackItemID,mCFLAdapter.getRawSnapItems())).connect();
					}
				}
			})
			.setCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					removeDialogNoThrow(DIALOG_ACCEPT_FILE_ITEMS_DELETE);
				}
			})
			.build(CloudActivity.this);

		case DIALOG_MEDIA_DOWNLOAD_ACCEPT:
			return new BackupDialog.Builder(id)
			.setBodyTextViewData(R.string.My_Cloud_DIALOG_MEDIA_DOWNLOAD_ACCEPT)
			.setPositiveButtonData(R.string.Accept)
			.setNegativeButtonData(R.string.Decline)
			.setClickListener(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// BUTTON_POSITIVE is -1; the media download always hides the saved message.
					if(-1 == which) downloadFiles(mSnapshot.getID(), mCRAdapter.getRawSnapItems(), true);
					dialog.dismiss();
				}
			}).build(CloudActivity.this);

		case DIALOG_FILES_DOWNLOAD_ACCEPT:
			// The text depends on the state, and so does hideSavedMSG, which is true only for
			// MediaFileList.
			return new BackupDialog.Builder(id)
			.setBodyTextViewData((mActivityState == ActivityState.MediaFileList? 
					R.string.My_Cloud_DIALOG_MEDIA_FILE_LIST_DOWNLOAD_ACCEPT : R.string.My_Cloud_DIALOG_FILES_DOWNLOAD_ACCEPT))
					.setPositiveButtonData(R.string.Accept)
					.setNegativeButtonData(R.string.Decline)
					.setClickListener(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if(-1 == which)
								downloadFiles(mSnapshot.getID(), mCFLAdapter.getRawSnapItems(), mActivityState == ActivityState.MediaFileList);
						}
					}).build(CloudActivity.this);

		case DIALOG_FILE_DOWNLOAD_IN_PROGRESS:
			// Stored in mProgressDialog for the downloadFiles callbacks; downloadFiles requests
			// this dialog before its transfer starts.
			mProgressDialog = new BackupDialog.Builder(id)
			.setIndeterminateProgressType(false)
			.build(CloudActivity.this);
			return mProgressDialog;

		case DIALOG_FILE_SHARE_PREPARE:
			return new BackupDialog.Builder(id)
			.setBodyTextViewData(R.string.My_Cloud_DIALOG_ITEMS_SHARE_PREPARE_MESSAGE)
			.build(CloudActivity.this);

		case DIALOG_FILE_SHARE_ERROR:
			return new BackupDialog.Builder(id)
			.setPositiveButtonData(R.string.Continue)
			.setBodyTextViewData(R.string.My_Cloud_DIALOG_ITEMS_SHARE_ERROR_MESSAGE)
			.build(CloudActivity.this);	
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Each row's tag holds its SnapShot. The child gets the adapter's empty-listing message, or
	 * the type's default text; an empty snapshot opens as Message with a zero count, any other as
	 * FileList carrying this history.
	 */
	private AdapterView.OnItemClickListener getMainAdapterItemClickListener(){
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				SnapShot sShot = (SnapShot) view.getTag();
				Intent intent = new Intent("com.galravo.backup.CloudView");
				String emptyMessage = null;


				if(mCMainAdapter != null){
					emptyMessage = mCMainAdapter.getEmptySnapShotMessage(sShot.getType());
					if(emptyMessage == null || emptyMessage.length() <= 0){
						emptyMessage = getString(sShot.getType().resourceIsEmpty);
					}
				}
				intent.putExtra(EXTRA_MESSAGE_DATA, emptyMessage);

				intent.putExtra(EXTRA_SNAP_SHOT_ITEM, sShot);
				if(sShot.isEmpty()){
					intent.putExtra(EXTRA_STATE, ActivityState.Message);
					intent.putExtra(EXTRA_SUB_TITLE_DATA, "0 " + getResources().getText(R.string.Items));
				}else{
					intent.putExtra(EXTRA_STATE, ActivityState.FileList);
					intent.putExtra(EXTRA_HISTORY_ITEM_ID_LIST, mHistoryItems);
				}
				startActivity(intent);
			}
		};
	}

	private AdapterView.OnItemClickListener getTypeAdapterItemSelectionListener(final String msg){
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,int position, long id) {
				// A row without a tag opens the SMS web view, trying the second action when the
				// first cannot be started; when both fail the error is logged.
				if(view.getTag() == null){
					try {
						startActivity(new Intent("com.vayosot.backup.SmsWebView"));
					} catch (Exception e) {
						Intent intent = new Intent("com.galravo.backup.VIEW_SmsWebView");
						try {
							startActivity(intent);
						} catch (Exception e1) {
							BackupLog.log(Level.SEVERE, "Unable to start SMS Cloud Intent", e);
						}
					}
					return;
				}
				SnapItem snapItem = (SnapItem) view.getTag();
				Intent intent = new Intent("com.galravo.backup.CloudView");
				// Audio opens as an ungrouped list, every other category as a date-grouped grid.
				if(snapItem.getContentType() == DBconstans.ContentType.Audio_File){
					intent.putExtra(EXTRA_STATE, ActivityState.MediaFileList);
				}else{
					intent.putExtra(EXTRA_STATE, ActivityState.MediaGrid);
				}
				intent.putExtra(EXTRA_SNAP_SHOT_ITEM, mSnapshot);
				// The category is pushed only while the child intent is built and started, then
				// popped so this level's stack is as it was.
				mHistoryItems.add(snapItem);
				intent.putExtra(EXTRA_HISTORY_ITEM_ID_LIST, mHistoryItems);

				intent.putExtra(EXTRA_MESSAGE_DATA, msg);
				// The category ID becomes the child's listing target.
				intent.putExtra(EXTRA_DESTINATION_ID, snapItem.getID());
				startActivity(intent);
				mHistoryItems.remove(mHistoryItems.size()-1);
			}
		};
	}

	protected void setCloudTextContentView(int msg_res_id){
		setCloudTextContentView((String)getResources().getText(msg_res_id));
	}

	/**
	 * The message is rendered as HTML, then plain web URLs in it are made clickable as well.
	 */
	protected void setCloudTextContentView(String msg){
		setContentView(R.layout.cloud_text_view);
		TextView cloudMessageTextView = (TextView)findViewById(R.id.cloud_text_view);
		setText(cloudMessageTextView, Html.fromHtml(msg));

		Linkify.addLinks(cloudMessageTextView, Linkify.WEB_URLS);
		cloudMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Only sets the view to a single line truncated at the start and returns text unchanged, so
	 * the tail of a long ID stays visible.
	 */
	private String ellipsizeTextView(TextView textView, String text){
		textView.setSingleLine();
		textView.setEllipsize(TextUtils.TruncateAt.START);
		return text;
	}

	/**
	 * Replaces the content with a fresh list of the first group of items and installs a new
	 * mCFLAdapter. Its click handler pushes or pops mHistoryItems and calls loadFileList, which
	 * comes back here once the folder's listing arrives.
	 */
	private void loadFileListView(SnapShot shot, SnapItems<?> items){

		final String snapshotId = shot.getID();
		String destinationID = null;
		// destinationID is the ID of the entry before the current folder, or null when that entry
		// is a root marker.
		try {
			destinationID = mHistoryItems.get(mHistoryItems.size() - 2) ==  null ? null : 
				mHistoryItems.get(mHistoryItems.size()-2).getID();
		} catch (ArrayIndexOutOfBoundsException e) {}
		
		// An empty map gives an empty list; otherwise only the first group is shown.
		final Vector<SnapItem> snapItems = items.getItems().size() == 0? new Vector<SnapItem>() : items.getItems().get(items.getItems().firstKey());
		
		ListView mListView = (ListView)getLayoutInflater().inflate(R.layout.cloud_file_list, null);
		setContentView(mListView);
		final boolean[] isRootPath = {true};
		// Header by snapshot type: MOBILE leaves it alone, WEB_UPLOAD names the Internet cloud,
		// and every other type shows "Top" at a root marker or the current folder's ID.
		switch (shot.getType()) {
		default:
			isRootPath[0] = true;
			header_subtitle_TextView.setText(
					(mHistoryItems.get(mHistoryItems.size()-1) == null)? 
							"Top" : ellipsizeTextView(header_subtitle_TextView, mHistoryItems.get(mHistoryItems.size()-1).getID()));
			break;
		case MOBILE:
			break;
		case WEB_UPLOAD:
			header_subtitle_TextView.setText(
					getResources().getText(R.string.My_Internet_Cloud)
					);
			break;
		}

		
		mCFLAdapter = new CloudFileListAdapter(CloudActivity.this, snapshotId, 
				destinationID, snapItems,isRootPath[0]);
		mListView.setAdapter(mCFLAdapter);
		final Vector<SnapItem> filteredSnapItems = snapItems;
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,int position, long id) {
				// When isRootPath is false, row 0 acts as a back row and item rows shift down by
				// one; when true, position indexes filteredSnapItems directly.
				int isBackButtonClicked = (!isRootPath[0] && position == 0)? 1:0;
				SnapItem.Type type = isBackButtonClicked == 1? SnapItem.Type.FOLDER 
						: (filteredSnapItems.get(isRootPath[0] ? position : position - 1)).getType();
				switch (type) {
				// Entering a folder pushes it; the back row instead pops the current folder and
				// reloads its parent.
				case FOLDER:case ROOT://switching to sub dir
					SnapItem mSnapItem = (isBackButtonClicked == 1)? mHistoryItems.get(mHistoryItems.size()-2) :
						(filteredSnapItems.get(!isRootPath[0] ? position - 1 : position));
						if(isBackButtonClicked == 1)mHistoryItems.remove(mHistoryItems.size()-1);
						else mHistoryItems.add(mSnapItem);
						loadFileList(mSnapshot, mSnapItem , false);
						break;
					case FILE:
						SnapItem sItem = (filteredSnapItems.get(!isRootPath[0] ? 
								position - 1 : position));
						// A file opens only when it has a name, its transcode status is not
						// FAILED, and either an installed app handles its MIME type or it has a
						// media content type; otherwise a dialog reports it as not supported.
						if(sItem.getName() != null &&
								sItem.getTransCodeStatus() != ServerOperationStatus.FAILED &&
								( 
										getSupportedApplicationList(CloudActivity.this, sItem).size() > 0
										||
										isSupportedByVayoMediaPlayer(sItem)

										)
								){

							acquireLinkAndPreviewSnapItem(mCFLAdapter, CloudActivity.this,snapshotId, sItem);

						}else new BackupDialog.Builder().setBodyTextViewData(
								(sItem.getName() +": " + getResources().getText(R.string.My_Cloud_DIALOG_FILE_CONTENT_NOT_SUPPORTED)))
							.setPositiveButtonData(R.string.OK)
							.setClickListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).build(CloudActivity.this).show();
						break;
				}
			}
		});

	}

	/**
	 * Fetches one folder, the virtual root when snapItem is null, ungrouped, and hands it to
	 * loadFileListView. The caller must already have pushed or popped mHistoryItems to match
	 * snapItem. An empty result walks up the stack, reloading parents with hideEmpty true until
	 * one has items, and closes the screen once only root markers remain.
	 */
	private void loadFileList(final SnapShot snapshot, final SnapItem snapItem, final boolean hideEmpty) {

		String backItemID = snapItem ==null ? null : snapItem.getID();
		new SnapShotItemsTransaction(this, new ISnapConnection<SnapShotItemsTransaction>() {
			@Override
			public void onConnectionStart(SnapShotItemsTransaction vTrans) {
				showDialogNoThrow(DIALOG_PLEASE_WAIT);
			}

			@Override
			public void onConnectionError(SnapShotItemsTransaction vTrans,Exception exception) {
				removeDialogNoThrow(DIALOG_PLEASE_WAIT);
				showDialogNoThrow(C.DIALOG_CONNECTION_ERROR);
			}

			@Override
			public void onConnectionEnd(SnapShotItemsTransaction vTrans) {
				removeDialogNoThrow(DIALOG_PLEASE_WAIT);
				loadFileListView(snapshot, vTrans.getSnapItemList());
				if(mCFLAdapter != null && mCFLAdapter.getCount() < 1){
					if(mHistoryItems.size() > 2){
						SnapItem backItem = mHistoryItems.get(mHistoryItems.size()-2);
						mHistoryItems.remove(mHistoryItems.size()-1);
						loadFileList(mSnapshot, backItem , true);
					}else finish();
				}
			}

			@Override
			public void onConnectionAborted(SnapShotItemsTransaction vTrans) {
				removeDialogNoThrow(DIALOG_PLEASE_WAIT);	
			}
		},mSnapshot.getID(), mSnapshot.getType(),backItemID, SnapItems.NoGrouping.class).loadSnapShotItems(hideEmpty);
	}

	/**
	 * Wording comes from the content type of the last history entry, e.g. 12 plus that type's
	 * text, or "12 Items" with no type. When the last entry is the null root marker the call
	 * throws inside the try, so neither the subtitle nor mItemCount changes.
	 */
	private void setSubtitleItemCount(int itemCount){
		try{
			if(mHistoryItems.get(mHistoryItems.size()-1).getContentType() == null){
				setText(header_subtitle_TextView, itemCount + " " +getResources().getText(R.string.Items));
			}else{
				setText(header_subtitle_TextView, itemCount + 
					" " +getResources().getText(mHistoryItems.get(mHistoryItems.size()-1).getContentType().strRId) 
					+ " " +getResources().getText(R.string.My_Cloud_items_in_cloud));
			}

			mItemCount = itemCount;
		}catch (Exception e) {
		}
	}

	/**
	 * Returns the stack itself, so changes made by a caller affect navigation here.
	 */
	protected ArrayList<SnapItem> getHistoricSnapItems(){
		return mHistoryItems;
	}

	/**
	 * A local file is previewed through its file URI.
	 */
	private static void previewItem(Context context, File f, SnapItem sItem){
		previewItem(context, f.toURI().toString(), sItem);
	}

	/**
	 * Audio, video and image items go to the app's own media player action with the loading text
	 * as an extra; anything else goes to a system chooser for ACTION_VIEW, using the MIME type
	 * when known. Only the chooser path catches a failure to start.
	 */
	private static void previewItem(Context context, String el, SnapItem sItem){
		String mimeType = sItem.getMimeType();
		if(( 	(sItem.getContentType() == DBconstans.ContentType.Audio_File) ||
				(sItem.getContentType() == DBconstans.ContentType.Video_File) ||
				(sItem.getContentType() == DBconstans.ContentType.Image_File)
				)){

			Intent previewIntent = new Intent("com.galravo.backup.media_player.action.VIEW");
			previewIntent.putExtra("EXTRA_INDETERMINATE_DIALOG_TEXT", context.getText(R.string.My_Cloud_DIALOG_MESSAGE_LOADING_DATA));
			previewIntent.setDataAndType(Uri.parse(el),mimeType);
			context.startActivity(previewIntent);
		}else{
			try {
				Intent lintent = new Intent(Intent.ACTION_VIEW);
				if(mimeType != null)lintent.setDataAndType(Uri.parse(el), mimeType);
				else lintent.setData(Uri.parse(el));
				context.startActivity(Intent.createChooser(lintent, ""));
			} catch (Exception e) {
				BackupLog.log(Level.WARNING,"Unable to preview snapItem by system resources " +sItem);
			}
		}
	}

	/**
	 * Download progress text takes item index, total items, bytes so far and item size, in that
	 * order; the preview variant fills in only the two sizes.
	 */
	private static String formatProgressMessage(Context context, int itemIndex,int total,String current_size_str, String total_size_str ) {
		return formatProgressMessage(context, itemIndex, total, current_size_str, total_size_str, R.string.My_Cloud_DIALOG_DOWNLOAD_PROGRESS_MESSAGE);
	}
	private static String formatPreviewProgressMessage(Context context, int itemIndex,int total,String current_size_str, String total_size_str ) {
		return String.format(
				(String)context.getResources().getText(R.string.My_Cloud_DIALOG_PREVIEW_PROGRESS_MESSAGE)
				, current_size_str, total_size_str); 
	}

	private static String formatProgressMessage(Context context, int itemIndex,int total,String current_size_str, String total_size_str , int stringResourceId) {
		return String.format(
				(String)context.getResources().getText(stringResourceId)
				, itemIndex, total, current_size_str, total_size_str);
	}

	/**
	 * Lists activities that handle ACTION_VIEW for the item's MIME type; an item without a MIME
	 * type yields an empty list, which the file click handler reads as no viewer available.
	 */
	public static List<ResolveInfo> getSupportedApplicationList(Context context, SnapItem sItem) {
		Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
		mIntent.setData(Uri.parse("file:///" + sItem.getName()));
		PackageManager pm = context.getPackageManager();
		String mimeType = sItem.getMimeType();
		if(mimeType == null)return new ArrayList<ResolveInfo>();
		mIntent.setType(mimeType);
		return pm.queryIntentActivities(mIntent, 0);
	}

	/**
	 * True only for audio, video or image content; a null item or type gives false.
	 */
	public boolean isSupportedByVayoMediaPlayer(SnapItem snapItem){
		if(snapItem != null){
			DBconstans.ContentType type = snapItem.getContentType();
			if(type != null){
				if((type == DBconstans.ContentType.Audio_File) ||
						(type == DBconstans.ContentType.Video_File) ||
						(type == DBconstans.ContentType.Image_File))return true;
			}
		}
		return false;
	}

	/**
	 * Always accepts the options menu; its items come from onPrepareOptionsMenu.
	 */
	@Override
	protected boolean onCreateOptionsMenuWrapper(Menu arg0) {
		return true;
	}

	/**
	 * Picks how to preview one item. Video is refused while streaming is disabled. Non-media items
	 * that fit the preview cache are downloaded and opened locally; media items and oversized
	 * files fetch a link instead, behind a cancellable wait dialog. adapter may be any list
	 * adapter or null and is redrawn when the server reports a changed status.
	 */
	public static void acquireLinkAndPreviewSnapItem(final Object adapter, final Context context, final String snapShotID , final SnapItem snapItem) {
		if(!isStreamingEnabled && snapItem.getContentType() == DBconstans.ContentType.Video_File){
			new BackupDialog.Builder(DIALOG_PREVIEW_TEMPORARY_NOT_AVAILABLE)
			.setBodyTextViewData(R.string.My_Cloud_DIALOG_PREVIEW_IS_NOT_AVAILABLE)
			.build(context).show();
			return;
		}
		final GetItemTransaction getItemTransaction = new GetItemTransaction(snapShotID, snapItem.getID());
		final BackupDialog mWaitDialog = new BackupDialog.Builder()
		.setDialogType(DialogType.PROGRESS_INDETERMINATE)
		.setBodyTextViewData(R.string.My_Cloud_DIALOG_MESSAGE_LOADING_DATA)
		.setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				getItemTransaction.abort();
			}
		})
		.setCancelable(true)
		.build(context);
		try {
			// The validator is created on first use and then shared by every caller.
			if(previewValidator == null)previewValidator = new PreviewValidator(context);
			if(	previewValidator.canBePreviewed(snapItem) &&
					(snapItem.getContentType() != DBconstans.ContentType.Audio_File) &&
					(snapItem.getContentType() != DBconstans.ContentType.Video_File) &&
					(snapItem.getContentType() != DBconstans.ContentType.Image_File))
			{
				downloadAndPreviewItem(context, snapShotID, snapItem);
			}else
				getItemTransaction.connectForLink(true, new AbstractTransaction.IConnection<GetItemTransaction>() {

					@Override
					public void onConnectionStart(GetItemTransaction vTrans) {
						mWaitDialog.show();
					}

					@Override
					public void onConnectionError(GetItemTransaction vTrans,
							Exception exception) {
						mWaitDialog.dismiss();
						BackupLog.log(Level.WARNING,"Unable to fetch item link");
						new BackupDialog.Builder().setBodyTextViewData(
								R.string.My_Cloud_DIALOG_MESSAGE_ERROR_UNABLE_TO_FETCH_ITEM_LINK)
								.build(context).show();
					}

					@Override
					public void onConnectionEnd(GetItemTransaction vTrans) {

						try {
							mWaitDialog.dismiss();
						} catch (Exception e1) {
						}
						try {
							// A differing thumbnail or transcode status is copied into the item
							// and the adapter redrawn; the preview opens only when transcoding is
							// COMPLETE, otherwise nothing further happens.
							if(
									snapItem.getThumbStatus() != vTrans.getSnapItemIfo().mTranscodeStatus ||
									snapItem.getTransCodeStatus() != vTrans.getSnapItemIfo().mTranscodeStatus
									)
							{
								snapItem.setTransCodeStatus(vTrans.getSnapItemIfo().mTranscodeStatus);
								snapItem.setTransCodeStatus(vTrans.getSnapItemIfo().mTranscodeStatus);
								if(adapter != null)
									try {
										if(adapter instanceof BaseAdapter)
											((BaseAdapter)adapter).notifyDataSetChanged();
										if(adapter instanceof BaseExpandableListAdapter)
											((BaseExpandableListAdapter)adapter).notifyDataSetChanged();
									} catch (Exception e) {
										BackupLog.log(Level.WARNING,"Unable to cast to specific adapter type ", e);
									};
							}
							if(vTrans.getSnapItemIfo().mTranscodeStatus ==  ServerOperationStatus.COMPLETE){
								previewItem(context,vTrans.getLink(),snapItem);
							}
						} catch (Exception e) {
							BackupLog.log(Level.WARNING,"Unable to open file for snapItem [" + String.valueOf(snapItem) +"]", e);
						}
					}

					@Override
					public void onConnectionAborted(GetItemTransaction vTrans) {
						mWaitDialog.dismiss();
					}
				});
		} catch (Exception e) {
			BackupLog.log(Level.WARNING,"Unable to open file for snapItem [" + snapItem +"]");
		}
	}

	/**
	 * Created lazily and shared, so its last clean time carries across previews.
	 */
	static PreviewValidator previewValidator = null;
	/**
	 * Keeps the preview cache under the app's external cache directory as scope folders of item
	 * folders, trimmed by age and total size.
	 */
	private static class PreviewValidator{
		private final long PREVIEW_MAX_TIME_TO_HOLD_ITEM = 24*60*60*1000;  //24h
		private final long PREVIEW_MAX_SIZE_ON_DISK  = 10*1024*1024;// 10Mb
		private final long PREVIEW_INTERVAL_TO_RUN_CACHE_CLEAN = 10*60*1000;// 10 min
		private final File PREVIEW_DIR;
		/**
		 * Zero makes the first prepareStorePath call run a clean.
		 */
		private long mLastTimeCacheCleared = 0;
		public PreviewValidator(Context context) {
			PREVIEW_DIR = new File(Utils2.getExternalStorageFilesDir(context, Utils2.DirType.CACHE),"preview/");
		}
		/**
		 * True only when the item is under 100 MiB and external storage keeps at least 100 MiB
		 * free after it: with 150 MiB available a 40 MiB item passes (50 >= 40) but a 60 MiB item
		 * fails. Any exception gives false.
		 */
		public boolean canBePreviewed(SnapItem item){
			try {
				if ((new StatFsWrapper(Environment.getExternalStorageDirectory().getAbsolutePath())).getAvailableSize()  - (100*1024*1024) >= item.getSize() &&
						(item.getSize() < (100*1024*1024))
						)return true;
			} catch (Exception e) {
			}
			return false;
		}
		/**
		 * Cleans the cache at most once per interval, then returns PREVIEW_DIR/scopeId/itemId,
		 * creating it only when it resolves inside PREVIEW_DIR; the caller checks that it exists.
		 */
		public File prepareStorePath(String scopeId, SnapItem item){
			if((System.currentTimeMillis() - mLastTimeCacheCleared) > PREVIEW_INTERVAL_TO_RUN_CACHE_CLEAN){
				mLastTimeCacheCleared = System.currentTimeMillis();
				int deletedItems = clearPreviewCache();
				BackupLog.log(Level.INFO,  "Deleted " + deletedItems + " preview cached items");
			}
			File itemPreviewDir = new File(PREVIEW_DIR,  scopeId + "/" + item.getID());
			if(!itemPreviewDir.exists() && isInPreviewDir(itemPreviewDir))Utils2.altMkdirs(itemPreviewDir);
			return itemPreviewDir;
		}

		/**
		 * Path resolution errors count as outside.
		 */
		private boolean isInPreviewDir(File f){
			try {
				return isWithin(PREVIEW_DIR, f);
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * Returns the number of entries removed. Entries are the item folders one level below the
		 * scope folders, sorted oldest first.
		 */
		private int clearPreviewCache(){
			if(!PREVIEW_DIR.exists() ||
					!PREVIEW_DIR.canWrite())return 0;
			long totalCacheSize = Utils2.getFileSize(PREVIEW_DIR);
			Vector<File> elements = new Vector<File>();
			File[] parentFiles = PREVIEW_DIR.listFiles();
			if(parentFiles == null)return 0;
			//Collecting all preview files in one vector
			for(File f : parentFiles){
				File[] cf = f.listFiles();
				if(cf != null)Collections.addAll(elements, cf);
			}

			Collections.sort(elements, new Comparator<File>() {
				@Override
				public int compare(File object1, File object2) {
					if(object1.lastModified() < object2.lastModified())return -1;
					else if(object1.lastModified() > object2.lastModified())return 1;
					return 0;
				}

			});

			int itemCount = 0;
			for (File f : elements){
				long fileSize = Utils2.getFileSize(f);
				long timeDiff = Math.abs(System.currentTimeMillis() - f.lastModified());
				// Deletion stops at the first entry younger than the age limit while the total is
				// under the size limit; entries are oldest first, so the rest are newer. E.g. 12
				// MiB total, a 30-hour-old 3 MiB entry then a 1-hour-old one: the first is deleted
				// (9 MiB left) and the loop stops at the second.
				if(totalCacheSize < PREVIEW_MAX_SIZE_ON_DISK && 
						timeDiff < PREVIEW_MAX_TIME_TO_HOLD_ITEM) break;
				else{
					if(f.isFile()){
						// A file that cannot be deleted is skipped and the total is not reduced.
						if(!f.delete())continue;
					}else{
						Utils2.deleteDirectory(f);
					}
					totalCacheSize -= fileSize;
					itemCount++;
				}
			}
			// Scope folders are then deleted, which removes only those left empty.
			for(File f: parentFiles){
				if(f.exists() && f.isDirectory())f.delete();
			}
			return itemCount;
		}
	}

	/**
	 * Downloads one item into its preview folder and opens it. Each check throws IOException to
	 * the caller: too little storage, a store path outside the cache, a folder that could not be
	 * created, or a file name that escapes the folder, such as one containing "../". A cached file
	 * of the expected length opens at once without downloading.
	 */
	private static void downloadAndPreviewItem(final Context context, final String destinationId, final SnapItem item) throws IOException{
		if(previewValidator == null)previewValidator = new PreviewValidator(context);
		if(!previewValidator.canBePreviewed(item))throw new IOException("Media storage mount problem try later");
		final File storePath = previewValidator.prepareStorePath(destinationId, item);
		if(!isWithin(previewValidator.PREVIEW_DIR, storePath))throw new IOException("Invalid storage path for item preview");
		if(!storePath.exists())throw new IOException("Unable to create storage path " + storePath + " for item preview");
		final File downloadFile = new File(storePath, item.getName());
		if(!isWithin(storePath, downloadFile))throw new IOException("Invalid file name for item preview");
		if(downloadFile.exists() && downloadFile.length() == item.getSize()){
			BackupLog.log(Level.INFO,  "File " + downloadFile + " already exists");
			previewItem(context, downloadFile, item);
			return;
		}
		// Array holder: the callbacks are created before the dialog they update, which is built
		// and shown before start.
		final BackupDialog[] mProgressDialog = new BackupDialog[1];
		final GetAndSaveItems getAndSaveItems = new GetAndSaveItems(new GetAndSaveItems.ICallBack() {
			@Override
			public void operationStarted(GetAndSaveItems getAndSaveItems) {
				mProgressDialog[0].setMax(1);
				mProgressDialog[0].setProgress(0);
				mProgressDialog[0].setMessage(
						formatPreviewProgressMessage(context,0,
								getAndSaveItems.getTotalItems(),Utils2.formatSize(0),
								Utils2.formatSize(0)));
			}

			@Override
			public void progressItemChanged(GetAndSaveItems getAndSaveItem,
					SnapItem item, long totalDownloaded) {
				mProgressDialog[0].setMessage( 
						formatPreviewProgressMessage(context,getAndSaveItem.processedItemCount()+1, 
								getAndSaveItem.getTotalItems(),
								Utils2.formatSize(totalDownloaded),
								Utils2.formatSize(item.getSize())));
				// The item size is cast to int for the bar; canBePreviewed keeps it under 100 MiB.
				mProgressDialog[0].setMax((int) item.getSize());
				mProgressDialog[0].setProgress((int) totalDownloaded);

			}

			@Override
			public void itemDownloadEnded(GetAndSaveItems getAndSaveItem,
					SnapItem item, File file) {
				if(file != null){
					item.setSelected(false);
				}
				mProgressDialog[0].setMessage( 
						formatPreviewProgressMessage(context,getAndSaveItem.processedItemCount(), 
								getAndSaveItem.getTotalItems(),
								Utils2.formatSize(item.getSize()),
								Utils2.formatSize(item.getSize())));
				mProgressDialog[0].setMax(1);
				mProgressDialog[0].setProgress(1);
			}

			@Override
			public void operationSuccessfulEnd(GetAndSaveItems getAndSaveItems,
					int sucessfullTransfers) {
				mProgressDialog[0].dismiss();
				// Only a successful end opens the file; failures and aborts just close the dialog.
				previewItem(context, downloadFile, item);
			};

			@Override
			public void operationUnSuccessfulEnd(
					GetAndSaveItems getAndSaveItems, int sucessfullTransfers,
					int totalTransfers) {
				mProgressDialog[0].dismiss();

			}

			@Override
			public void operationAborted(int sucessfullTransfers,
					int totalTransfers) {
				mProgressDialog[0].dismiss();
			}
		}, destinationId, item);
		mProgressDialog[0] = new BackupDialog.Builder()
		.setIndeterminateProgressType(false)
		.setCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				getAndSaveItems.abortOperation();
			}
		})
		.build(context);
		mProgressDialog[0].show();
		getAndSaveItems.start(storePath);
	}

	/**
	 * Compares canonical paths, with base ending in a separator, so "..", symlinks and siblings
	 * are handled: "cache/preview2/x" is not within "cache/preview", and base is not within
	 * itself.
	 */
	private static boolean isWithin(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		if(!basePath.endsWith(File.separator))basePath += File.separator;
		return f.getCanonicalPath().startsWith(basePath);
	}
	/**
	 * Saves every selected item in snapItems from the snapshot parentDirectory, showing progress
	 * in mProgressDialog while holding a partial wake lock; each end callback dismisses the
	 * progress dialog, releases the lock and reports. hideSavedMSG is passed on to
	 * GetAndSaveItems.start.
	 */
	private void downloadFiles(final String parentDirectory, final TreeMap<SnapItems.IGroupSpecs,Vector<SnapItem>> snapItems, final boolean hideSavedMSG) {
		showDialogNoThrow(DIALOG_FILE_DOWNLOAD_IN_PROGRESS);
		final GetAndSaveItems[] getAndSaveItems = new GetAndSaveItems[1];
        final PowerManager.WakeLock cpuWakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,this.getPackageName() + ".SaveFilePowerLock");
		try {
			// The partial wake lock is held until the transfer ends, fails or is aborted. It is
			// released right away if start throws.
			cpuWakeLock.acquire();
			getAndSaveItems[0] = new GetAndSaveItems(new GetAndSaveItems.ICallBack() {
				@Override
				public void operationStarted(GetAndSaveItems getAndSaveItems) {
					// Cancelling the progress dialog aborts the transfer; the listener is attached
					// once the operation has started.
					mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							getAndSaveItems.abortOperation();
						}
					});
					mProgressDialog.setMax(1);
					mProgressDialog.setProgress(0);
					mProgressDialog.setMessage(
							formatProgressMessage(CloudActivity.this,0,
									getAndSaveItems.getTotalItems(),Utils2.formatSize(0),
									Utils2.formatSize(0)));
				}

				@Override
				public void progressItemChanged(GetAndSaveItems getAndSaveItem,
						SnapItem item, long totalDownloaded) {
					mProgressDialog.setMessage( 
							formatProgressMessage(CloudActivity.this,getAndSaveItem.processedItemCount()+1, 
									getAndSaveItem.getTotalItems(),
									Utils2.formatSize(totalDownloaded),
									Utils2.formatSize(item.getSize())));
					// The bar tracks the current item: max is its size and progress the bytes
					// received so far.
					mProgressDialog.setMax((int) item.getSize());
					mProgressDialog.setProgress((int) totalDownloaded);

				}

				@Override
				public void itemDownloadEnded(GetAndSaveItems getAndSaveItem,
						SnapItem item, File file) {
					// A saved file is deselected in the grid adapter and on the item, and
					// announced to the media scanner.
					if(file != null){
						if(mCRAdapter != null)mCRAdapter.setSelected(item,false);
						item.setSelected(false);
						//Notifying MediaStore for new item arriving
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(file.toURI().toString())));
					}
					mProgressDialog.setMessage( 
							formatProgressMessage(CloudActivity.this,getAndSaveItem.processedItemCount(), 
									getAndSaveItem.getTotalItems(),
									Utils2.formatSize(item.getSize()),
									Utils2.formatSize(item.getSize())));
					mProgressDialog.setMax(1);
					mProgressDialog.setProgress(1);
				}

				@Override
				public void operationSuccessfulEnd(GetAndSaveItems getAndSaveItems,
						int sucessfullTransfers) {
					dismissDialogNoThrow(DIALOG_FILE_DOWNLOAD_IN_PROGRESS);
					if(cpuWakeLock.isHeld())cpuWakeLock.release();
					// Success clears selections in whichever adapters exist and leaves grid
					// selection mode before the report shows how many items were saved.
					if(mCFLAdapter != null){
						mCFLAdapter.clearAllSelections();
						mCFLAdapter.notifyDataSetChanged();
					}
					if(mCRAdapter != null){
						mCRAdapter.clearAllSelections();
						mCRAdapter.setSelectionMode(false);
						mCRAdapter.notifyDataSetChanged();
					}
					showDialogNoThrow(new BackupDialog.Builder(DIALOG_FILE_DOWNLOAD_REPORT)
					.setPositiveButtonData(R.string.Continue)
					.setClickListener(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								removeDialogNoThrow(DIALOG_FILE_DOWNLOAD_REPORT);
							} catch (Exception e) {
							}
						}
					})
					.setCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							try {
								removeDialogNoThrow(DIALOG_FILE_DOWNLOAD_REPORT);
							} catch (Exception e) {}
						}
					})
					.setBodyTextViewData(
							String.format(
									(String)getResources().getText(R.string.My_Cloud_DIALOG_DOWNLOAD_SUCCESS_REPORT_MESSAGE)
									,sucessfullTransfers ))
									);
				};

				@Override
				public void operationUnSuccessfulEnd(
						GetAndSaveItems getAndSaveItems, int sucessfullTransfers,
						int totalTransfers) {
					dismissDialogNoThrow(DIALOG_FILE_DOWNLOAD_IN_PROGRESS);
					if(cpuWakeLock.isHeld())cpuWakeLock.release();
					showDialogNoThrow(
							new BackupDialog.Builder(DIALOG_FILE_DOWNLOAD_REPORT)
							.setPositiveButtonData(R.string.Continue)
							.setClickListener(new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									removeDialogNoThrow(DIALOG_FILE_DOWNLOAD_REPORT);
								}
							})
							.setCancelable(false)
							.setBodyTextViewData( 
									String.format(
											(String)getResources().getText(R.string.My_Cloud_DIALOG_DOWNLOAD_UNSUCCESS_REPORT_MESSAGE)
											,sucessfullTransfers ,totalTransfers))
											);
					if(mCFLAdapter != null)mCFLAdapter.notifyDataSetChanged();
					if(mCRAdapter != null)mCRAdapter.notifyDataSetChanged();
				}

				@Override
				public void operationAborted(int sucessfullTransfers,
						int totalTransfers) {
					dismissDialogNoThrow(DIALOG_FILE_DOWNLOAD_IN_PROGRESS);
					if(cpuWakeLock.isHeld())cpuWakeLock.release();
					// After an abort with some items saved, the header shows how many remain, e.g.
					// 10 total and 4 saved gives 6.
					if(sucessfullTransfers > 0){
						setText(headerTextView, 
								String.format(
										(String)getText(R.string.My_Cloud_Media_Items_selected), (totalTransfers - sucessfullTransfers) ));
						if(mCFLAdapter != null)mCFLAdapter.notifyDataSetChanged();
						if(mCRAdapter != null)mCRAdapter.notifyDataSetChanged();
					}
				}
			}, parentDirectory, snapItems);
			getAndSaveItems[0].start(hideSavedMSG);
		} catch (RuntimeException e) {
			if(cpuWakeLock.isHeld())cpuWakeLock.release();
			throw e;
		}
	}

	/**
	 * True only below KitKat, with storage mounted, write permission granted and a removable card
	 * path reporting a nonzero block count; any exception gives false.
	 */
	private static boolean isExternalStorageAvailable(Context context) {
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) return false;
			if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))return false;
			if (context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) return false;
			StatFs statFs = new StatFs(GProp.platformConfig.getExternalRemovableSDPath());
			return (statFs.getBlockCount() != 0);
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * Sums the bytes available on the main card path and, when storage is mounted and writable, on
	 * the removable path, then formats the sum; a failing StatFsWrapper adds nothing.
	 */
	private String getTotalSize(){
		long total = 0;
		try {
			StatFsWrapper statFs = new StatFsWrapper(GProp.platformConfig.getSdCardPath());
			total = statFs.getBlockSize() * statFs.getAvailableBlocks();
		} catch (Exception e) {}
		try {
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
				if (checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
					StatFsWrapper statFs = new StatFsWrapper(GProp.platformConfig.getExternalRemovableSDPath());
					long blockSize = statFs.getBlockSize();
					long availableBlocks = statFs.getAvailableBlocks();
					total += blockSize * availableBlocks;
				}
			}
		} catch (Exception e) {}
		return  Utils2.formatSize(total);
	}



	/**
	 * Returns {free bytes, bytes needed}. Free space is the aligned space of the main card plus,
	 * when isExternalStorageAvailable holds, that of the removable card; needed is the size of
	 * every selected item that has no local file yet.
	 */
	private long[] validateFreeSizeToDownloadCandidate(final TreeMap<SnapItems.IGroupSpecs,Vector<SnapItem>> mediaItems){

		long global_total_free_space = 0;
		global_total_free_space = 0;
		try {
			StatFsWrapper sdCardStatFs = new StatFsWrapper(GProp.platformConfig.getSdCardPath());
			global_total_free_space = getAlignedSize(sdCardStatFs);
		} catch (Exception e) {
		}
		long sdcard_free_space = global_total_free_space;
		long external_storage_free_space = 0;
		if(isExternalStorageAvailable(CloudActivity.this)){
			try {
				StatFsWrapper externalSDCardStatFs = new StatFsWrapper(GProp.platformConfig.getExternalRemovableSDPath());
				external_storage_free_space = getAlignedSize(externalSDCardStatFs);
				global_total_free_space += external_storage_free_space;
			} catch (Exception e) {
				external_storage_free_space  = 0;
			}
		}else{
			external_storage_free_space  = 0;
		}
		long total_cumulative_results = 0;
		long total_sdCard_result = 0;
		long total_external_result = 0;
		for(Iterator<Map.Entry<SnapItems.IGroupSpecs, Vector<SnapItem>>> groupIter = mediaItems.entrySet().iterator();groupIter.hasNext();){
			Vector<SnapItem> snapItems = groupIter.next().getValue();
			for(SnapItem item: snapItems){
				if(!item.isSelected() || item.getLocalFile()!= null)continue;
				// Each item goes to whichever store has more room left, e.g. 1000 on the card and
				// 300 removable sends a 200 item to the card, leaving 800; room shrinks only while
				// the item leaves more than zero, but the item counts toward the need either way.
				if(sdcard_free_space >= external_storage_free_space){
					if((sdcard_free_space - item.getSize()) > 0){
						sdcard_free_space -= item.getSize();
					}
					total_sdCard_result += item.getSize();
				}else{
					if((external_storage_free_space - item.getSize()) > 0){
						external_storage_free_space -= item.getSize();
					}
					total_external_result += item.getSize();
				}
			}
		}

		total_cumulative_results = total_sdCard_result + total_external_result;


		return new long[]{global_total_free_space ,total_cumulative_results} ;
	}

	/**
	 * Free bytes minus a tenth of the volume's capacity, never below zero: with 4096-byte blocks,
	 * 1,000,000 blocks and 200,000 free, 819,200,000 minus 409,600,000 gives 409,600,000.
	 */
	private long getAlignedSize(StatFsWrapper statFsWrapper){
		if(statFsWrapper == null) return 0;
		long total_free_space = statFsWrapper.getBlockSize() * statFsWrapper.getFreeBlocks();
		double sub_align = statFsWrapper.getBlockSize() * statFsWrapper.getBlockCount();
		sub_align = 0.1 * sub_align;
		sub_align = Math.round(sub_align);
		total_free_space -= sub_align;
		if(total_free_space < 0) total_free_space = 0;
		return total_free_space ;
	}

	/**
	 * Decides from EXTRA_SNAPSHOT_TYPE and the optional EXTRA_SNAPSHOT_CONTENT_TYPE an intent to
	 * open instead of this screen. Without a usable type it calls onResolved(null) at once;
	 * otherwise an AsyncTask does the work and delivers the result on the main thread, calling
	 * OnResolvingDirectLoadingFailed first when nothing was found.
	 */
	private void resolveDirectItemLoading(final Intent intent, final OnResolveDirectItemLoading callBack){
		if(intent == null){
			callBack.onResolved(null);
			return;
		}
		SnapShot.Type snapshotType = null;
		try {
			snapshotType =  SnapShot.Type.values()[intent.getIntExtra(EXTRA_SNAPSHOT_TYPE, -1)];
		}catch (Exception e) {}
		if(snapshotType == null){
			try {
				callBack.onResolved(null);
			} catch (Exception e) {
				BackupLog.log(Level.SEVERE, getClass(),"resolveDirectItemLoading", "Unable to resolve direct item loading",e);
			}
			return;
		}
		
		DBconstans.ContentType contentType = null;
		
		try {
			contentType =  DBconstans.ContentType.values()[intent.getIntExtra(EXTRA_SNAPSHOT_CONTENT_TYPE, -1)];
		} catch (Exception e) {}
		
		try {
			new AsyncTask<Object, Void, Intent>() {
				@Override
				protected Intent doInBackground(Object... dataParam) {
					// Runs off the main thread: the snapshot list is read right after
					// connect(false) returns and onSnapshotListRetrieve is called here, so
					// overrides must not touch views.
					SnapShot.Type sType = (SnapShot.Type)dataParam[0];
					DBconstans.ContentType cType = (DBconstans.ContentType)dataParam[1];
					try{
						SnapShotsTransaction sTrans = new SnapShotsTransaction(CloudActivity.this, null);
						sTrans.connect(false);
						onSnapshotListRetrieve(sTrans.getSnapshotList());
						ArrayList<SnapShot> snapShots = getSnapShotsByType(sTrans.getSnapshotList(), sType);
						// Only a single snapshot of the type is opened directly, and a PC snapshot
						// whose ID is "0" is excluded.
						if(snapShots.size() == 1 && (sType != SnapShot.Type.PC || !"0".equals(snapShots.get(0).getID()))){
							if(cType == null){
								Intent destIntent = new Intent("com.galravo.backup.CloudView");
								destIntent.putExtra(EXTRA_STATE, ActivityState.FileList);
								destIntent.putExtra(EXTRA_SNAP_SHOT_ITEM, snapShots.get(0));
								// A PC target gets two root markers, matching what the snapshot
								// list passes to its children.
								if(sType == SnapShot.Type.PC){
									SnapItem[] virtualRoot = new SnapItem[]{null, null};
									ArrayList<SnapItem> listOfVirtualRoot = new ArrayList<SnapItem>(Arrays.asList(virtualRoot));
									destIntent.putExtra(EXTRA_HISTORY_ITEM_ID_LIST, listOfVirtualRoot);
								}
								return destIntent;
							}
							// With a content type, the snapshot's items are loaded filtered to it;
							// the first item of the first date group becomes the only history
							// entry, and the category fixes destination ID and state. Other
							// categories resolve to null, and an empty result throws and is
							// caught, also giving null.
							SnapShotItemsTransaction snapShotItemsTransaction = new SnapShotItemsTransaction(CloudActivity.this, null, snapShots.get(0).getID(), sType,"",SnapItems.DateGrouping.class);
							snapShotItemsTransaction.setFilter(cType, null, null);
							snapShotItemsTransaction.loadSnapShotItems(false, false);
							TreeMap<SnapItems.IGroupSpecs, Vector<SnapItem>> snapItemMap = snapShotItemsTransaction.getSnapItemList().getItems();
							Vector<SnapItem> vector = snapItemMap.firstEntry().getValue();
							mHistoryItems = new ArrayList<SnapItem>();
							mHistoryItems.add(vector.get(0));
							Intent destIntent = new Intent("com.galravo.backup.CloudView");
							destIntent.putExtra(EXTRA_SNAP_SHOT_ITEM, snapShots.get(0));
							destIntent.putExtra(EXTRA_HISTORY_ITEM_ID_LIST, mHistoryItems);
							switch (cType) {
							case Audio_File:
								destIntent.putExtra(EXTRA_DESTINATION_ID, "Audio");
								destIntent.putExtra(EXTRA_STATE, ActivityState.MediaFileList);
								break;
							case Image_File:
								destIntent.putExtra(EXTRA_DESTINATION_ID, "Image");
								destIntent.putExtra(EXTRA_STATE, ActivityState.MediaGrid);
								break;
							case Video_File:
								destIntent.putExtra(EXTRA_DESTINATION_ID, "Video");
								destIntent.putExtra(EXTRA_STATE, ActivityState.MediaGrid);
								break;
							default:
								return null;
							}
							return destIntent;
                        }else if(sType == SnapShot.Type.PC && snapShots.size() > 1){
                            return new Intent("com.galravo.backup.CloudView");
                        }
						return null;
					}catch (Exception e) {
						BackupLog.log(Level.SEVERE,"Unable to resolveDirectItemLoading", e);
					}
					return null;
				}
				@Override
				protected void onPostExecute(Intent vIntent) {
					if(vIntent == null)OnResolvingDirectLoadingFailed();
					callBack.onResolved(vIntent);
				};
			}.execute(snapshotType,contentType);
		} catch (Exception e) {
			BackupLog.log(Level.SEVERE, getClass(),"resolveDirectItemLoading", "Unable to resolve direct item loading",e);
		}
	}
	
	/**
	 * Hook for subclasses, called on the main thread before onResolved when no direct target was
	 * found.
	 */
	protected void OnResolvingDirectLoadingFailed(){}
	
	/**
	 * Subclasses return false to skip the normal listing when nothing resolved directly.
	 */
	protected boolean isToProceedWithIndirectLoading(){return true;}

	/**
	 * Returns an empty list for a null list or null snapshots.
	 */
	private ArrayList<SnapShot> getSnapShotsByType(SnapShotList sList, SnapShot.Type shotType){
		ArrayList<SnapShot> snapShots = new ArrayList<SnapShot>();
		if(sList == null || sList.getSnapshots() == null)return snapShots;
		for(SnapShot shot : sList.getSnapshots()){
			if(shot.getType() == shotType)snapShots.add(shot);
		}
		return snapShots;
	}
	
	/**
	 * onResolved receives the intent to open instead, or null to continue with normal loading.
	 */
	private interface OnResolveDirectItemLoading{
		void onStart();
		void onResolved(Intent directIntent);
	}

	/**
	 * Hook for subclasses, called from the background task with the fetched snapshot list.
	 */
	protected void onSnapshotListRetrieve(SnapShotList snapShotList){};
}
