/*
 * Lets the user browse storage volumes, tick folders, and store the ticked set as the app's custom
 * folders. onCreate takes three path lists from the intent or from global configuration: volume
 * roots, folders the app already covers (shown ticked and locked), and the user's current picks.
 * Browsing stacks adapters: going down a level builds a new FolderAdapter that keeps the current
 * one as its parent, and the "..." row restores that parent. All levels share mSelectedFolders.
 * The checkbox listeners update it, and saveSettings turns each entry into a CustomFolder record
 * under its root before writing properties and finishing.
 */
package com.galravo.backup.DispLogic;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppLogic.AppProperties;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;
import com.galravo.backup.utils.StatFsWrapper;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

public class PickAFolder extends AbstractActivity {

	private ListView mFolderList = null;
	private TextView mTvCurrentFolder = null;
	private Button mButtonSave = null;
	/**
	 * Optional String[] extras; onCreate falls back to global settings for any one that is
	 * missing.
	 */
	public static final String EXTRA_ROOTS = "EXTRA_ROOTS";
	public static final String EXTRA_SELECTED_PATHS = "EXTRA_SELECTED_PATHS";
	public static final String EXTRA_APPLICATION_PATHS = "EXTRA_APPLICATION_PATHS";
	/**
	 * Roots are deduplicated by volume, not by path, through RootDir.equals and hashCode.
	 */
	private HashSet<RootDir> mRoots = new HashSet<RootDir>();
	/**
	 * Folders the app already includes; their rows are shown checked and disabled.
	 */
	private HashSet<File> mApplicationSelectedFolders = new HashSet<File>();
	/**
	 * The user's picks, shared by every adapter level and written out by saveSettings.
	 */
	private HashSet<File> mSelectedFolders = new HashSet<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.pick_a_folder);
			
			GProp.platformConfig.reInitFolders();

			//now prepare arrays using intent's value or global settings
			String[] roots2Process = getIntent().getStringArrayExtra(EXTRA_ROOTS);
			if (roots2Process == null) {
				roots2Process = prepareRootsFromGlobalProperties();
			}
			String[] applicationSelectedPaths = getIntent().getStringArrayExtra(EXTRA_APPLICATION_PATHS);
			if (applicationSelectedPaths == null) {
				applicationSelectedPaths = prepareApplicationPaths();
			}
			String[] uiSelectedPaths = getIntent().getStringArrayExtra(EXTRA_SELECTED_PATHS);
			if (uiSelectedPaths == null) {
				uiSelectedPaths = GProp.appProperties.mCustomFolders.getFilePaths();
			}
			
			//now fill out roots to system roots
			populateHashSet(mRoots, roots2Process, true);
			// Runs after the given roots are added, so mounted external storage and
			// environment-listed volumes join them; paths on a volume already present collapse
			// into the existing entry.
			resolveRoots(mRoots);

			//now fill out set of folders selected by application. Those folders will not be selectable by user
			populateHashSet(mApplicationSelectedFolders, applicationSelectedPaths);
			
			//now fill out set of folders selected by user to be passed to UI
			populateHashSet(mSelectedFolders, uiSelectedPaths);
			
			mTvCurrentFolder = (TextView) this.findViewById(R.id.pick_a_folder_tv_current_folder);
			mFolderList = (ListView) this.findViewById(R.id.pick_a_folder_list_folders);
			mFolderList.setAdapter(new FolderAdapter(initRoots(), null));
			mButtonSave = (Button) this.findViewById(R.id.pick_a_folder_btn_save);
			// Stays disabled until some checkbox changes, so leaving without touching anything
			// writes nothing.
			mButtonSave.setEnabled(false);
			mButtonSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveSettings();
				}
			});
		} catch (Exception e) {
			// Any failure during setup ends the screen instead of leaving it half-built.
			BackupLog.log(Level.SEVERE, "Exception upon creation", e);
			finish();
		}
	}

	/**
	 * this method will fill out hash using paths and validates that every path is directory
	 * @param paths
	 */
	private void populateHashSet(HashSet<File> hash, String[] paths) {
		if (paths == null)
			return;
		
		// Missing paths and non-directories are dropped silently. When filling mSelectedFolders
		// this means such paths are not written back by saveSettings.
		for (String path2Process : paths) {
			File file = new File(path2Process);
			if (file.isDirectory()) {
				hash.add(file);
			}
		}
	}
	
	/**
	 * this method will fill out hash using paths and validates that every path is directory and is not empty
	 * @param paths
	 */
	private void populateHashSet(HashSet<RootDir> hash, String[] paths, boolean structurally_validate) {
		if (paths == null)
			return;
		
		for (String path2Process : paths) {
			RootDir file = new RootDir(path2Process);
			if (file.isDirectory()) {
				StatFsWrapper stats = new StatFsWrapper(file.getAbsolutePath());
				long blockCount = stats.getBlockCount();
				// Directories that report zero blocks are skipped. Adding a RootDir whose volume
				// already has an entry leaves the set unchanged, because equality compares volume
				// statistics.
				if (blockCount > 0) {
					hash.add(file);
				}
			}
		}
	}
	
	private FolderItem[] initRoots() {
		// Every root becomes a FolderItem with no parent, which is drawn as a drive row without a
		// checkbox.
		FolderItem[] result = new FolderItem[mRoots.size()];
		Iterator<RootDir> iter = mRoots.iterator();
		// The iterator is advanced once per index, so the order follows the HashSet and is
		// unspecified.
		for(int i = 0; i< mRoots.size(); i++) {
			result[i] =  new FolderItem(iter.next(), null);
		}
		
		
		//let check if there is only one root
		if (result.length == 1) {
			//now, make his first record in root array as diving into.
			result  = composeFolderItems(result[0], true);
		}
		
		// With exactly one root the list already holds that root's subfolders, with no "..." row,
		// and the top adapter still titles itself "/". With no roots the list is empty.
		return result;
	}

	private FolderItem[] composeFolderItems(FolderItem par) {
		return composeFolderItems(par, false);
	}
	/**
	 * Lists the readable, non-hidden subfolders of par that hold no .nomedia file, each marked
	 * from the two selection sets. Unless suppressParentItem is set, index 0 is an up row (null
	 * file, parent par) and the folders follow, so 3 matching subfolders give 4 entries at indices
	 * 0 to 3.
	 */
	private FolderItem[] composeFolderItems(FolderItem par, boolean suppressParentItem) {
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				File sel = new File(dir, filename);
				// Names starting with a dot count as hidden and are skipped.
				boolean accept = sel.isDirectory() && sel.canRead() && !filename.startsWith(".");
				if (accept) {
					// dir does not contain .nomedia file
					FilenameFilter localFilter = new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							File localF = new File(dir, name);
							// Only a plain file named .nomedia excludes the folder; a directory
							// with that name does not.
							if (!localF.isDirectory()) {
								return ".nomedia".equals(name);
							}
							return false;
						}
					};
					String[] list = sel.list(localFilter);
					// A null list, meaning the folder could not be listed, keeps it accepted.
					accept = list == null || list.length < 1;
				}
				return accept;
			}
		};

		File[] subFolders = par.mDirFile.listFiles(filter);
		// listFiles returns null when par cannot be read, so such a folder is shown as empty.
		if (subFolders == null) {
			subFolders = new File[0];
		}
		
		FolderItem[] result = new FolderItem[subFolders.length + (suppressParentItem? 0 : 1)];
		if (!suppressParentItem) {
			//first child to put is an "up .."---
			result[0] = new FolderItem(null, par);
		}

		//and the rest are real folders here
		for(int i = 0; i < subFolders.length; i++) {
			FolderItem newFolderItem = new FolderItem(subFolders[i], par);
			// Membership uses File equality, that is the same path, so a pick made earlier at this
			// level is still shown after leaving and re-entering it.
			newFolderItem.isChecked = mSelectedFolders.contains(subFolders[i]);
			newFolderItem.isCheckReadOnly = mApplicationSelectedFolders.contains(subFolders[i]);
			result[i + (!suppressParentItem? 1 : 0)] = newFolderItem;
		}
		return result;
	}
	
	/**
	 * Adds nothing unless primary external storage is mounted. Otherwise it adds the primary
	 * directory, then tries the EXTERNAL_STORAGE and SECONDARY_STORAGE environment lists.
	 */
	private void resolveRoots(HashSet<RootDir> uiDir) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return; //no state yet to process
		}
		
		//we have something to process, lets add base folder
		uiDir.add(new RootDir(Environment.getExternalStorageDirectory().getAbsolutePath()));
		
		resolveRootFromEnvironment(uiDir, "EXTERNAL_STORAGE");
		resolveRootFromEnvironment(uiDir, "SECONDARY_STORAGE");
	}

	/**
	 * The variable holds colon-separated paths, and each entry is checked on its own. An entry
	 * that throws is logged and skipped without stopping the rest.
	 */
	private void resolveRootFromEnvironment(HashSet<RootDir> uiDir, String env_name) {
		String rootsC = System.getenv(env_name); 
		if (!TextUtils.isEmpty(rootsC)) {
			String[] rootSplitted = rootsC.split(":");
			for (String pathRoot : rootSplitted) {
				// The match on "Usb" is case-sensitive.
				if (pathRoot.contains("Usb")) // skip USB storage
					continue;
				
				try {
					File fileWrap = new File(pathRoot);
					StatFsWrapper stats = new StatFsWrapper(pathRoot);
					if (fileWrap.isDirectory() && fileWrap.canRead() && stats.getBlockCount() > 0) {
						RootDir root4Add = new RootDir(fileWrap.getAbsolutePath());
						uiDir.add(root4Add);
					}
				} catch (Exception e) {
					//ignore
					BackupLog.log(Level.INFO, "failed to resolve root", e);
				}
			}
		}
	}
	
	/**
	 * Returns both paths, only the SD card path, or an empty array; a removable path without an SD
	 * card path is ignored.
	 */
	private String[] prepareRootsFromGlobalProperties() {
		String sdCardPath = GProp.platformConfig.getSdCardPath();
		String extSdCardPath = GProp.platformConfig.getExternalRemovableSDPath();
		if (!TextUtils.isEmpty(sdCardPath) && !TextUtils.isEmpty(extSdCardPath)) {
			//if both are not empty, return it both
			return new String[]{sdCardPath, extSdCardPath};
		}
		
		if (!TextUtils.isEmpty(sdCardPath)) {
			return new String[]{sdCardPath};
		}
		
		return new String[0];
	}
	
	/**
	 * Concatenates image, video and audio paths. Repeats collapse later in the HashSet, where
	 * non-directories are also dropped.
	 */
	private String[] prepareApplicationPaths() {
		Vector<String> paths = new Vector<String>(); 
		paths.addAll(Arrays.asList(GProp.platformConfig.getImageFilePaths()));
		paths.addAll(Arrays.asList(GProp.platformConfig.getVideoFilePaths()));
		paths.addAll(Arrays.asList(GProp.platformConfig.getAudioFilePaths()));
		
		return paths.toArray(new String[paths.size()]);
	}
	
	/**
	 * Returns the first root whose absolute path is a plain string prefix of path; HashSet order
	 * decides between overlapping roots. Logs and returns an empty string when path is empty or no
	 * root matches.
	 */
	private String resolveRootFromPath(String path) {
		if (TextUtils.isEmpty(path)) {
			BackupLog.log(Level.WARNING, "Path must not be empty !!!");
			return "";
		}
		
		//iterate over roots to detect what root fits onto path
		for(RootDir root : mRoots) {
			String rootPath = root.getAbsolutePath();
			if (path.startsWith(rootPath)) {
				return rootPath;
			}
		}
		
		BackupLog.log(Level.SEVERE, "This function must return some path!!!");
		return "";
	}
	
	/**
	 * Replaces the whole custom-folder list instead of merging into it, so the saved set is
	 * exactly mSelectedFolders at this moment.
	 */
	private void saveSettings() {
		//obtain all selected folders, and change them into 'custom folders'
		AppProperties.CustomFolders cust4Save = new AppProperties.CustomFolders();
		for(File f: mSelectedFolders) {
			String pathSel = f.getAbsolutePath();
			String rootPath = resolveRootFromPath(pathSel);
			AppProperties.CustomFolder cFileRec = new AppProperties.CustomFolder(rootPath, pathSel, DBconstans.ContentType.File);
			cust4Save.add(cFileRec);
		}
		
		GProp.appProperties.mCustomFolders = cust4Save;
		GProp.WriteProperties();
		finish();
	}

	/**
	 * A File whose equality and hash come from its volume's block statistics, so two paths on the
	 * same mounted volume count as one root.
	 */
	private class RootDir extends File {
	
		private RootDir(File dir, String name) {
			super(dir, name);
		}
		
		private RootDir(String path) {
			super(path);
		}
	
		private RootDir(String dirPath, String name) {
			super(dirPath, name);
		}
	
		private RootDir(URI uri) {
			super(uri);
		}
	
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof File)) {
				return false;
			}
			
			if(super.equals(o)) {
				return true;
			}
			
			//the following algorithm will check if some other file is on the same disk.
			StatFsWrapper stats1 = new StatFsWrapper(this.getAbsolutePath());
			StatFsWrapper stats2 = new StatFsWrapper(((File)o).getAbsolutePath());
			
			// Matching block size, total blocks and available blocks are taken to mean the same
			// volume.
			return stats1.getBlockSize() == stats2.getBlockSize() && stats1.getBlockCount() == stats2.getBlockCount() && stats1.getAvailableBlocks() == stats2.getAvailableBlocks();
		}
	
		@Override
		public int hashCode() {
			// Only fields compared in equals feed the hash, so equal roots hash alike. Example: 3
			// available blocks, 0x1234 total blocks and a block size of 4096 give 0x30000 | 0x3400
			// | 0 = 209920.
			StatFsWrapper stats1 = new StatFsWrapper(this.getAbsolutePath());
			int result = (int) (
					(stats1.getAvailableBlocks() << 16)
							| ((stats1.getBlockCount() & 0xFFL) << 8)
							| (stats1.getBlockSize() & 0xFFL));
			return result;
		}
	}

	/**
	 * Three kinds of row: a root (file set, no parent), an up row (no file, parent set) and an
	 * ordinary folder (both set).
	 */
	private class FolderItem {
		File mDirFile;
		boolean isChecked = false;
		boolean isCheckReadOnly = false;
		FolderItem mParent = null;
		
		private FolderItem(File rondomFile, FolderItem parent) {
			super();
			mDirFile = rondomFile;
			mParent = parent;
			if (parent == null) { //root
				isChecked = false;
				isCheckReadOnly = false;
			}
		}
		
		public boolean isRoot() {
			return mParent == null;
		}
		
		public boolean isFolderUpItem() {
			return mDirFile == null && mParent != null;
		}
		
	}
	
	/**
	 * One adapter per level shown; mParentAdapter is the level to return to and is null at the
	 * top.
	 */
	private class FolderAdapter extends ArrayAdapter<FolderItem> {

		final FolderAdapter mParentAdapter;
		static final int layoutResource = R.layout.pick_a_folder_record;
		
		private FolderAdapter(FolderItem[] list, FolderAdapter parent) {
			super(PickAFolder.this, R.layout.pick_a_folder_record, list);
			mParentAdapter = parent;
			// Below the top every list starts with the up row, so list[0].mParent is the folder
			// whose contents are shown.
			mTvCurrentFolder.setText(isRoot()? "/" : list[0].mParent.mDirFile.getAbsolutePath());
		}
		
		public boolean isRoot() {
			return (mParentAdapter == null);
		}
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each property below is set in every branch rather than left
            // from a previous item.
            View rowView = convertView;
            if (rowView == null) {
            	LayoutInflater rowInflater;
            	rowInflater = LayoutInflater.from(PickAFolder.this);
                rowView = rowInflater.inflate(R.layout.pick_a_folder_record, null);
            }

            final FolderItem currentItem = this.getItem(position);
            
            //first will puth icon
            ImageView icon = ((ImageView)rowView.findViewById(R.id.flr_icon_ImageView));
            int iconResource = R.drawable.ico_folder; 
            if (currentItem.isFolderUpItem()) {
            	iconResource = R.drawable.ico_folder_up;
            } else if (currentItem.isRoot()) {
            	iconResource = R.drawable.ico_hard_drive;
            }
            icon.setImageResource(iconResource);
            
            //second, will put check
            CheckBox chkBox = ((CheckBox)rowView.findViewById(R.id.flr_CeckBox));
            // Clears the recycled row's listener before setChecked runs below. Otherwise setting
            // the state would fire the previous item's listener and change mSelectedFolders.
            chkBox.setOnCheckedChangeListener(null);
            
            //third, will put click listener
            TextView title = ((TextView)rowView.findViewById(R.id.flr_name_TextView));
            title.setText(currentItem.isFolderUpItem()? "..." : currentItem.mDirFile.getName());
            // The checkbox carries the folder name for accessibility while the title is hidden
            // from it, so each row is announced once.
            chkBox.setContentDescription(title.getText());
            title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickItem(currentItem);
				}
			});
            ViewCompat.setImportantForAccessibility(title, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
            //forth, checkbox will react on changing
            if (currentItem.isRoot() || currentItem.isFolderUpItem()) {
            	// Root and up rows cannot be ticked.
            	chkBox.setVisibility(View.INVISIBLE);
            } else {
            	chkBox.setVisibility(View.VISIBLE);
            	//checked if selected by application or by user
	            boolean sel = currentItem.isChecked || currentItem.isCheckReadOnly;
	            chkBox.setChecked(sel);
	            // Folders the app already includes appear ticked but cannot be changed.
	            chkBox.setEnabled(!currentItem.isCheckReadOnly);
	            chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	                @Override
	                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                	currentItem.isChecked = isChecked;
	                	if (isChecked) {
	                		mSelectedFolders.add(currentItem.mDirFile);
	                	} else {
	                		mSelectedFolders.remove(currentItem.mDirFile);
	                	}
	                	
	                	// Any change enables saving, even one that is later undone.
	                	mButtonSave.setEnabled(true);
	                }
	            });
            }

            return rowView;
        }

		/**
		 * Title clicks navigate. The up row restores the parent adapter; any other row, roots
		 * included, opens a new level whose parent is the adapter currently set.
		 */
		private void clickItem(FolderItem clickedItem) {
			if (clickedItem == null) {
				return;
			}
			
			//if user clicked on item which item up, he wants to go into up
			if (clickedItem.isFolderUpItem()) {
				//will replace adapter with parent adapter
				mFolderList.setAdapter(mParentAdapter);
				
				if (clickedItem.mParent.isRoot()) { // root item do not have parent
					mTvCurrentFolder.setText("/");
				} else {
					// The restored level shows the contents of the up row's grandparent folder, so
					// that folder's path becomes the title.
					mTvCurrentFolder.setText(clickedItem.mParent.mParent.mDirFile.getAbsolutePath());
				}
				return;
			}
			
			//other wise user wants to go into some deeper dir
			FolderItem newItems[] = PickAFolder.this.composeFolderItems(clickedItem);
			FolderAdapter child = new FolderAdapter(newItems, (FolderAdapter) mFolderList.getAdapter());
			mFolderList.setAdapter(child);
		}
	}

}
