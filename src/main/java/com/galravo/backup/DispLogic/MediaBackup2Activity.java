/*
 * Shows the media backup menu. After checking that external storage is mounted, a background task
 * scans media and sorts each collection newest first; then, on the UI thread, it builds one
 * subtitle per adapter row from the count of unsynced items. Tapping a row, or an
 * EXTRA_CONTENT_BACKUP_TYPE int extra in the launching intent, opens a file selector for that
 * content type and waits for its result. When the selector returns result code 101, the selected
 * items go to SyncService as a bit mask and the activity finishes. The notices for missing media
 * or storage close the activity when clicked or cancelled.
 */
package com.galravo.backup.DispLogic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.DBconstans.BackupActionType;
import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppData.Vitems.VItem;
import com.galravo.backup.AppData.Vitems.VItemCollection;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;
import com.galravo.backup.ReceiversServices.SyncService;

import java.util.Comparator;
import java.util.logging.Level;

public class MediaBackup2Activity extends AbstractActivity implements AdapterView.OnItemClickListener  {
    /**
     * Request code that onActivityResult matches to know that a file selector has returned.
     */
    private final int ACTIVITY_RESULT_FILES_SELECTION = 4154656;
    
	public static final int DIALOG_MEDIA_UNAVAILABLE = 1000;
    public static final int DIALOG_AUDIO_FOLDER_NOTIFICATION = 1002;
    public static final int DIALOG_PLEASE_INSERT_SDCARD = 1003;	
	
	/**
	 * Sized from the adapter's static option vector when the instance is created; index i holds
	 * the subtitle for row i.
	 */
	String[] strings = new String[MediaBackup2Adapter.menuOptions.size()];


    private MediaBackup2Adapter lAdapter = null;

    @Override/****called only once, when activity is created  *****/
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        
        // Don't start GUI or other things if you know that you're going to shut down soon
		if(GProp.low_memory_application_close_indicated()){
        	return;
        }
        
        try {
            setContentView(R.layout.main);
            
        	// If SD card is unavailable show error and wait for user input.
    		if (!GProp.platformConfig
    				.getExternalStorageState()
    				.equals(Environment.MEDIA_MOUNTED)) {
    			showDialogNoThrow(DIALOG_PLEASE_INSERT_SDCARD);
    		}
    		else {
                // The task starts before lAdapter is assigned below. onPostExecute runs on the UI
                // thread, which is still inside onCreate, so the adapter is set by the time it
                // runs.
                new AsyncTask<String,Void,Boolean>() {

    				@Override
                    protected void onPreExecute() {
                        // dialog shown while the media is scanned
                        showDialogNoThrow(C.DIALOG_PLEASE_WAIT);
                    }    
    				
                    @Override
                    protected Boolean doInBackground(String... params) {
                    	// Stays false if scanning throws, so the list is still filled from
                    	// whatever collections exist.
                    	Boolean result = false;
                        try {
                        	// A false return from scanMedia becomes true here and leads to the
                        	// media-unavailable dialog.
                        	result = !GProp.monitor.scanMedia(null,GProp.currentSyncProfile);
                            sortFilesCollections();
                        }catch (Exception e) {
                                BackupLog.log(Level.SEVERE, "scanmedia", e);
                        }
    					return result;
                        
                    }    
    
                    @Override    
                    protected void onPostExecute(Boolean result) { 
                    	try {
	                        dismissDialogNoThrow(C.DIALOG_PLEASE_WAIT);	                       
                    	} catch(Exception e) {
                    		// never mind.
                    	}
                    	
                    	if(result){                       		
                    		showDialogNoThrow(MediaBackup2Activity.DIALOG_MEDIA_UNAVAILABLE);
                    	}else{
                        
	                    	VItemCollection fileCollection = null;
	                    	// Walks the rows in adapter order so each subtitle lands at the index
	                    	// the adapter reads. A null monitor passes a null collection, which
	                    	// prepareString treats as no files.
	                    	for( int index = 0; index < strings.length;index++){
	                		 fileCollection = null;
	                		if(GProp.monitor !=null){
	                			     fileCollection = GProp.monitor.getVItemCollection(MediaBackup2Adapter.menuOptions.get(index).contentType);
	                			}
	                		strings[index] = prepareString(MediaBackup2Adapter.menuOptions.get(index).contentType, fileCollection);
	                    }  
                    	
	                	// The adapter already holds this same array from its constructor, so this
	                	// call mainly makes the rows redraw with the new subtitles.
	                	lAdapter.setStrings(strings);
	                	
	                	DBconstans.ContentType contentType = null; 
	                    try{	
	                	   // A missing extra gives -1, and indexing with it throws; the catch
	                	   // leaves contentType null, so no selector opens by itself.
	                	   contentType = DBconstans.ContentType.values()[getIntent().getIntExtra("EXTRA_CONTENT_BACKUP_TYPE",-1)];
	                    }catch(Exception e){
	                      //ignore
	                    }
	                    if(contentType!=null){
	                    	try {
	                        	startFileSelectorActivity(contentType);
	                    	} catch (Exception e) {
	                    		BackupLog.log(Level.WARNING, "Unable to parse content type", e);
	                    	}
	                    }
                    }
                    }    
                	}.execute("");
    		}

            ListView lv = (ListView)findViewById(R.id.mainListView);
            lAdapter = new MediaBackup2Adapter(this,strings);
            
            lv.setAdapter(lAdapter);
        	lv.setOnItemClickListener(this);
        	header_subtitle_TextView.setText(R.string.Upload_media_files_subtitle);
        	
        } catch(Exception e) {
            BackupLog.log(Level.SEVERE, "Exception upon creation", e);
            // Any failure while building the screen is logged and ends the activity.
            finish();
        }
    }
    
	/**
	 * Removes an item whose file ID equals that of the item just before it, so only consecutive
	 * duplicates go. Example: IDs [a, a, b, a] become [a, b, a]. After a removal, i steps back and
	 * temp is set again from the previous item, which has the same ID.
	 */
	private void removeDuplicatedItems(VItemCollection vcol){
		if(vcol == null){
			return;
		}
		
		VItem temp = null;
		
		for(int i = 0 ; i< vcol.size() ; i++){
			if(temp!=null && temp.getFileID().equals(vcol.get(i).getFileID())){
				vcol.remove(i);       
            	i--;				
			}
			temp = vcol.get(i);
		}
		
	}
    
    /**
     * Sorts the image, audio and video collections in place with the newest modification time
     * first, skipping null or empty collections.
     */
    private void sortFilesCollections(){
    	final Comparator<VItem> comp = new Comparator<VItem>(){
		    	@Override
		    	public int compare(VItem object1, VItem object2) {
		            final long f1Date = object1.getLastDateModified(), f2Date = object2.getLastDateModified();
		            // Explicit comparisons avoid returning a long difference, which might not fit
		            // in an int. Example: dates 100 and 300 give 1, so the item dated 300 sorts
		            // first.
		            return f1Date>f2Date?-1:f1Date<f2Date?1:0;
		    	}
    	};
    	final VItemCollection imageCollection = GProp.monitor.getVItemCollection(ContentType.Image_File);
    	if(imageCollection!=null && imageCollection.size()>0){
    		java.util.Collections.sort(imageCollection, comp);    	
    	}

    	final VItemCollection audioCollection = GProp.monitor.getVItemCollection(ContentType.Audio_File);
    	if(audioCollection!=null && audioCollection.size()>0){
    		java.util.Collections.sort(audioCollection, comp);    	
    	}

    	final VItemCollection videoCollection = GProp.monitor.getVItemCollection(ContentType.Video_File) ;    	
    	if(videoCollection!=null && videoCollection.size()>0){
    		java.util.Collections.sort(videoCollection, comp);    	    		
    	}
    	
    }
    
    /**
     * Prepare the strings to dispaly
     * @param type
     * @param vitemCollection
     * @return
     */
    private String prepareString(ContentType type, VItemCollection vitemCollection) {
    	// Runs before counting, so consecutive duplicates are removed from the passed collection
    	// itself and are not counted.
    	removeDuplicatedItems(vitemCollection);
    	boolean noFiles = vitemCollection==null || vitemCollection.size()==0;
    	boolean allFilesBackedUp = false;
    	int notBackedupFiles =0;
    	if(!noFiles){
    		notBackedupFiles=0;
	    	for(VItem item : vitemCollection){
	    		// Null entries are skipped and so count as neither pending nor backed up.
	    		if(item!=null && !item.isSynced()){
	    			notBackedupFiles++;
	    		}
	    	}
	    	// Example: five items with two unsynced select the not-backed-up text formatted with
	    	// 2, while zero unsynced selects the all-backed-up text.
	    	allFilesBackedUp  = (notBackedupFiles==0);
    	}
    	String str = null;
    	// Any other content type leaves str null, which the adapter shows as a single space.
    	switch(type){
    		case Image_File:{
    				str = noFiles?(getText(R.string.MediaBackup_no_image_files).toString()):
    				allFilesBackedUp?getText(R.string.MediaBackup_all_image_files_backed_up).toString():
    				String.format(getText(R.string.MediaBackup_x_image_files_not_backed_up).toString(), notBackedupFiles);
    			}break;
    		case Video_File:{
					str = noFiles?(getText(R.string.MediaBackup_no_video_files).toString()):
					allFilesBackedUp?getText(R.string.MediaBackup_all_video_files_backed_up).toString():
					String.format(getText(R.string.MediaBackup_x_video_files_not_backed_up).toString(), notBackedupFiles);
    			}break;
    		case Audio_File:{
    				str = noFiles?(getText(R.string.MediaBackup_no_audio_files).toString()):
    				allFilesBackedUp?getText(R.string.MediaBackup_all_audio_files_backed_up).toString():
    				String.format(getText(R.string.MediaBackup_x_audio_files_not_backed_up).toString(), notBackedupFiles);
    					
    			}break;
    	}
    	return str;
    }

    
   

    @Override
    protected void onStart() {
        // Checks storage again each time the activity becomes visible, not only when it is
        // created.
        super.onStart();  
        
    	// If SD card is unavailable show error and wait for user input.
		if (!GProp.platformConfig
				.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			showDialogNoThrow(DIALOG_PLEASE_INSERT_SDCARD);
		}                
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
		// Takes the option from the ViewHolder the adapter stored as the row tag, not from the
		// position.
		startFileSelectorActivity(((MediaBackup2Adapter.ViewHolder)v.getTag()).menuOption.contentType);
		
	}

	private void startFileSelectorActivity(ContentType contentType) {
		// Cloning the launching intent carries its extras over to the selector; the content type
		// is then added under ContentType's canonical name.
		Intent intent = (Intent) getIntent().clone();
		intent.setClass(this,getFileSelectorClass());
		
		switch(contentType){
			case Image_File :{
				intent.putExtra(ContentType.class.getCanonicalName(), ContentType.Image_File);
			}break;
			case Audio_File:{
				// The audio selector is held back by a notice when the property allows it and
				// either the platform asks for the notice or only custom folders hold audio; the
				// notice's button later calls startMFAforAudio.
				boolean showMediaForAudioNotification = GProp.appProperties.showCustomFolderNotification
						&& ( GProp.platformConfig.isExplicitShowOfCustomFoldersDialog()
								|| GProp.platformConfig.isOnlyCustomFoldersExist(GProp.platformConfig.getAudioFilePaths()));
				if(showMediaForAudioNotification){
					showDialogNoThrow(DIALOG_AUDIO_FOLDER_NOTIFICATION);
					return;
				}else{
					intent.putExtra(ContentType.class.getCanonicalName(), ContentType.Audio_File);
				}
			}break;
			case Video_File:{
				intent.putExtra(ContentType.class.getCanonicalName(), ContentType.Video_File);
			}break;
			default:{
					// Any other content type opens nothing.
					return;
			}
		}
		startActivityForResult(intent, ACTIVITY_RESULT_FILES_SELECTION);		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Shows the storage notice but still goes on to handle the result below.
		if (!GProp.platformConfig
				.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			showDialogNoThrow(DIALOG_PLEASE_INSERT_SDCARD);
		}
		
		if(requestCode == ACTIVITY_RESULT_FILES_SELECTION){
			// 101 is the result code this screen treats as a confirmed selection; any other result
			// leaves the activity open.
			if(resultCode == 101){
				UploadMediaFiles();
				finish();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void UploadMediaFiles(){
		int itemsBitwise = 0;
    	// Drops unselected items from every collection, then ORs in the preferred-type bit of each
    	// collection that still has selected items. Example: choosing only images and video gives
    	// the image bit OR the video bit.
    	for(VItemCollection vItemCollection : GProp.monitor.vItemCollections){
    		vItemCollection.removeUnselected();
    		if(vItemCollection.getSelectedItemCount()>0){
    			itemsBitwise |= vItemCollection.getCollectionPreferredType().bitWise;
    		}
    	}
    	// SyncService receives the action type by its enum name plus the mask, and the caller
    	// finishes the activity right after this returns.
    	Intent intent = new Intent(this, SyncService.class);
    	intent.putExtra("EXTRA_BACKUP_ACTION_TYPE", DBconstans.BackupActionType.MediaBackup.name());
    	intent.putExtra(C.ITEMS_BITWISE, itemsBitwise);
    	intent.putExtra("itemsBitwise", itemsBitwise);
		startService(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog framework builds each id once and reuses the dialog on later shows.
		switch(id) {
		
		case DIALOG_MEDIA_UNAVAILABLE:
	        BackupDialog infoDialog = new BackupDialog(
	      		  this,
	      		  BackupDialog.DialogType.INFO,
	      		  new DialogInterface.OnClickListener() {
	      			  @Override
	      				  public void onClick(DialogInterface dialog, int i) {
	      					// Clicking or cancelling the unavailable-media notice closes the
	      					// screen, since there is nothing to select.
	      					MediaBackup2Activity.this.finish();
	      				  }
	      		  });
		        infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						MediaBackup2Activity.this.finish();
					}
		        });
	        infoDialog.setMessage(R.string.No_media_files);
	        return infoDialog;
			
		case DIALOG_AUDIO_FOLDER_NOTIFICATION:
	        final BackupDialog infoDialogCheckBox = new BackupDialog(
	      		  this,
	      		  BackupDialog.DialogType.INFO,
	      		  new DialogInterface.OnClickListener() {
	      			  @Override
	      				  public void onClick(DialogInterface dialog, int i) {
	      					  // Dismisses the notice, then opens the audio selector directly.
	      					  dismissDialogNoThrow(DIALOG_AUDIO_FOLDER_NOTIFICATION);
	      					  startMFAforAudio();
	      				  }
	      		  },
	      		  new DialogInterface.OnCancelListener(){
					// Cancelling only closes the notice; the selector is not opened.
					@Override
					public void onCancel(DialogInterface dialog) {
					}
	      		  });
	        infoDialogCheckBox.setMessage(R.string.DIALOG_MESSAGE_AUDIO_FOLDER_NOTIFICATION);
	        infoDialogCheckBox.setCheckBoxMessage(R.string.HIDE_THIS_MESSAGE);
	        infoDialogCheckBox.setCheckBoxCheckListener(new CompoundButton.OnCheckedChangeListener(){
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                // isChecked = true means "hide this message" => showCustomFolderNotification = false;
	                GProp.appProperties.showCustomFolderNotification = !isChecked;
	                // Writes the properties right after each checkbox change.
	                GProp.WriteProperties();
	            }
	        });
	        // The box starts unchecked each time this dialog is built.
	        infoDialogCheckBox.setChecked(false);
	        return infoDialogCheckBox;
		case DIALOG_PLEASE_INSERT_SDCARD:
	        BackupDialog infoDialog1 = new BackupDialog(
	      		  this,
	      		  BackupDialog.DialogType.INFO,
	      		  new DialogInterface.OnClickListener() {
	      			  @Override
	      				  public void onClick(DialogInterface dialog, int i) {
	      					// Without mounted storage the screen cannot go on, so both click and
	      					// cancel finish it.
	      					MediaBackup2Activity.this.finish();
	      				  }
	      		  });
		        infoDialog1.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						MediaBackup2Activity.this.finish();
					}
		        });
	        infoDialog1.setMessage(R.string.DIALOG_MESSAGE_NO_SDCARD);
	        return infoDialog1;

		default:
			return super.onCreateDialog(id);		
		}

	}

	
	/**
	 * The file selector this screen opens. MediaBackupActivity opens the list one.
	 */
	protected Class<?> getFileSelectorClass() {
		return MediaFileSelector2Activity.class;
	}

	private void startMFAforAudio(){
		// Unlike startFileSelectorActivity, this builds a fresh intent, so extras from the
		// launching intent are not carried over; the backup action type is added explicitly
		// instead.
		Intent intent = new Intent(this, getFileSelectorClass());
		intent.putExtra(ContentType.class.getCanonicalName(), ContentType.Audio_File);
		intent.putExtra("EXTRA_BACKUP_ACTION_TYPE",BackupActionType.MediaBackup.toString());		
		startActivityForResult(intent, ACTIVITY_RESULT_FILES_SELECTION);		
	}
}
