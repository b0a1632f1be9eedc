/*
 * Android Service that runs one sync at a time: a backup, a restore or a media backup, chosen by
 * the start intent. onStart reads the intent extras, builds a SyncHandler and starts it on a new
 * thread. Depending on the background flag, it either shows progress in a foreground notification
 * or launches SyncActivity. The handler reports through a Handler on the service's thread into
 * handleMessage, which redraws the shared notification builder's RemoteViews from cached
 * statistics references and copies milestone and error messages into a static list. Bound clients
 * use SyncBinder to read state, swap the message handler or bring the UI forward. SYNC_END and
 * onDestroy both call onStopService, which runs end-of-sync logic, stops the handler and
 * decrements the static instance counter.
 */
package com.galravo.backup.ReceiversServices;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.DBconstans.BackupActionType;
import com.galravo.backup.AppData.DBconstans.ContentType;
import com.galravo.backup.AppData.Statistics.AbstractStat;
import com.galravo.backup.AppData.Statistics.DownloadStat;
import com.galravo.backup.AppData.Statistics.MonitorStat;
import com.galravo.backup.AppData.Statistics.StatCollection;
import com.galravo.backup.AppData.Statistics.TransferStat;
import com.galravo.backup.AppData.Statistics.UploadStat;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.DispLogic.SyncActivity;
import com.galravo.backup.KitKatSMSRecieverStub.PrepareSmsActivity;
import com.galravo.backup.Protocol.AbstractTransaction;
import com.galravo.backup.Protocol.GoogleAnalytics.Event;
import com.galravo.backup.Protocol.GoogleAnalytics.EventsMap;
import com.galravo.backup.Protocol.GoogleAnalytics.ITrackerTags;
import com.galravo.backup.Protocol.GoogleAnalytics.TrackerFactory;
import com.galravo.backup.Protocol.SyncHandler;
import com.galravo.backup.Protocol.SyncProfile.SyncProfile;
import com.galravo.backup.R;
import com.galravo.backup.network.NetSettings;
import com.galravo.backup.utils.Utils;
import com.galravo.backup.utils.Utils2;

import java.util.Vector;
import java.util.logging.Level;

/**
 * Implements Handler.Callback so the Handler built in onStart delivers SyncHandler messages to
 * handleMessage on the thread that created it.
 */
public class SyncService extends Service implements Handler.Callback, ServiceConstants, ITrackerTags {
	
	/**
	 * Worker for the current run. A new one is built on each accepted start and set to null by
	 * onStopService, so binder calls made after a stop can see null.
	 */
	private SyncHandler                 mSyncHandler;
    /**
     * Starts as a Handler whose callback is this service. SyncBinder.setActivityHandler can
     * replace it and also passes the new one to the running SyncHandler.
     */
    private Handler                     mActivityHandler;

    private NotificationManager         mNotificationManager;
	/**
	 * A single builder is reused for every notification. Message handlers change its content view
	 * in place and then pass it to sendSmartNotification.
	 */
	private NotificationCompat.Builder  notificationBuilder;
    
	private static final int MAX_SERVER_INSTANCES = 1;
	/**
	 * Count of running syncs. onStart checks and increments it under a lock on this instance, and
	 * onStopService decrements it. isServiceRunning reports it as positive or not.
	 */
	public static volatile int serviceInstance;
	private static final String HANDLER_ID = SyncService.class.getCanonicalName() + "_HASH_ID_1";
	/**
	 * Copies of milestone and error messages (start, in progress, monitor start, errors, end) for
	 * the current run. It is static and shared, cleared at each accepted start, and returned live
	 * to clients by getSyncAnchorEvents.
	 */
	private static Vector<Message> mSyncAnchorHandlerEvents = null;
	/**
	 * Static fallback that getBackupActionType uses when mBaType is null.
	 */
	private static DBconstans.BackupActionType mLastBackupActionType = null;
	
	private DBconstans.BackupActionType mBaType = null;
	private CharSequence mBackupTitle = null;
	/**
	 * Content-type selection mask from the intent. The binder exposes it through
	 * getCurrentItemsBitMasks.
	 */
	private int mIetemsBitMasks = 0;
	private boolean mIsAuto = false;
	private boolean mIsBackground = false;
	private boolean mIsNormalWakeUp = false;
	/**
	 * Gates startForeground in sendSmartNotification. When false, no notification is posted, but
	 * the throttle timestamp still advances.
	 */
	private boolean mIsToUseNotificationBar = true;
	private boolean mIsFastBackup = false;
	/**
	 * Set only in background mode. Later setPendingIntent calls from SYNC_END and the mid-sync
	 * quota error reuse it, and setPendingIntent returns early when it is null.
	 */
	private Intent mCallingIntent = null;
	
	public SyncHandler getSyncHandler(){
		return mSyncHandler;
	}

    @Override
    public IBinder onBind(Intent intent) {    	
        // Every client gets the same SyncBinder instance, which reads and writes this service's
        // fields directly.
        return mSyncBinder;
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification is silent, low priority and without vibration (empty pattern); only
        // default lights remain. The channel id is a fixed string.
        notificationBuilder = new NotificationCompat.Builder(this, "Backup_default_notification_channel")
                .setSound(Uri.EMPTY)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.app_ico)
                .setContentText(getText(R.string.My_Phone_Backup))
                .setVibrate(new long[] {});
	}
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The default Service.onStartCommand calls onStart, so all start handling happens in the
		// override below.
		return super.onStartCommand(intent, flags, startId);
	}
    
    @Override
       public void onStart(Intent intent, int startId) {
           super.onStart(intent, startId);
           
           // A start without an action-type extra does nothing, including a null intent.
           if (intent == null || intent.getStringExtra("EXTRA_BACKUP_ACTION_TYPE") == null ){
        	   return;
           }
           
           DataSmsReceiver.suspendUI();
           
           // onStopService runs from SYNC_END and again from onDestroy, decrementing each time,
           // so the count can drop below zero. Clamp it before the limit check, or the next start
           // would be let through with a wrong count.
           synchronized(SyncService.this){
               if(serviceInstance < 0)
                   serviceInstance = 0;
               
               // With a limit of 1, a start arriving while a sync runs returns here, and that
               // intent's extras are discarded.
               if(serviceInstance >= MAX_SERVER_INSTANCES){
                   BackupLog.log(Level.INFO, "SyncService start ignored, a sync is already running");
                   return;
               }
               serviceInstance++;
           }
           // The success flag is reset for the new run. Error messages and exceptions in
           // handleMessage clear it later.
           mSyncBinder.mIsLastSyncSucceeded = true;
           
           // The shared list is created once and then emptied on each accepted start, so clients
           // only see events from the latest run.
           if (mSyncAnchorHandlerEvents == null)
        	   mSyncAnchorHandlerEvents = new Vector<Message>();
        
           else{
        	   mSyncAnchorHandlerEvents.clear();
           }
           
           // valueOf needs an exact enum constant name. Any other string throws out of onStart
           // after the counter has already been incremented.
           mBaType = BackupActionType.valueOf(
        		   intent.getStringExtra("EXTRA_BACKUP_ACTION_TYPE"));
                 
           BackupLog.log(Level.INFO,"Received backup action: " + 
        		   "[" + (mBaType != null ? mBaType.name() : "null") + "]");
           
           if (mBaType == null)
        	   mBaType = BackupActionType.Backup;
           
           // Stored statically so getBackupActionType can still answer when this instance's
           // mBaType is null.
           mLastBackupActionType = mBaType;
           
           mIsNormalWakeUp = intent.getBooleanExtra("isNormalWakeup", false);
           // For these two flags the default is the field's current value, so an extra absent here
           // keeps the value from an earlier start on the same instance (false initially).
           mIsAuto	 = intent.getBooleanExtra("isAutoRun" , mIsAuto);
           mIsBackground = intent.getBooleanExtra("isBackground", mIsBackground);
           // The bar is used if either extra is true, and both fall back to the current field
           // value. Example on a fresh instance: useNotificationBar=false with no isBackground
           // extra gives false || true = true.
           mIsToUseNotificationBar = intent.getBooleanExtra("useNotificationBar", mIsToUseNotificationBar) || 
        		   					 intent.getBooleanExtra("isBackground", mIsToUseNotificationBar);
           mIsFastBackup = intent.getBooleanExtra("isFastBackup", false);
           // Without an itemsBitwise extra, a fast backup selects only the contact bit and any
           // other run selects 0.
           mIetemsBitMasks = intent.getIntExtra("itemsBitwise", mIsFastBackup ? ContentType.Contact.bitWise : 0);
           
           SyncProfile pushProfile = null;
           // Hex profile states are upper-cased and parsed into a long that is applied to a full
           // profile. Any failure leaves pushProfile null, and the sync runs without it.
           String lsp = intent.getStringExtra("EXTRA_PUSH_SYNC_PROFILE");
           if(lsp != null){
        	   try{
	        	   pushProfile = SyncProfile.composeFullProfile();
	        	   pushProfile.setProfileStates(Utils.hexStr2Long(lsp.toUpperCase()), mBaType);
	        	   pushProfile.setOperationType(DBconstans.OpType.AUTO);
        	   }catch (Exception e) {
        		   pushProfile = null;
        		   //Safely ok.
			}
           }
           
           // Each type sends its analytics events and sets the run title. Types not listed keep
           // whatever title an earlier run left (null at first).
           switch(mBaType){
	       		case Backup:
	               	TrackerFactory.getInstance(this)
	               		.send(prepareSyncAction("Backup").build());

	       			// The title depends on the File bit of the saved backup selection, not on the
	       			// intent's mask.
	       			if((GProp.appProperties.selectedItemsBitMask_Backup & ContentType.File.bitWise)==0)
		       			mBackupTitle = getText(R.string.Contacts_backup);
	       			else 
	       				mBackupTitle = getText(R.string.Contacts_and_media_files_backup);
	       			break;
	       			
	       		case Restore:
	               	TrackerFactory.getInstance(this)
	               		.send(prepareSyncAction("Restore").build());
	       			mBackupTitle = getText(R.string.Restore);
	       			break;
	       			
	       		case MediaBackup:
	               	TrackerFactory.getInstance(this)
	               		.send(prepareSyncAction("Media Backup").build());
	       			mBackupTitle = getText(R.string.Upload_media_files);
	       			break;
	       		default:
	       			break;
           }
          
           // Passed to SyncHandler as its termination callback. stopSelf leads to onDestroy, which
           // runs onStopService; a failure here is only logged.
           SyncHandler.OnServiceTermination onTermination = new SyncHandler.OnServiceTermination() {
		
				@Override
				public void onTermination() {
					try{
						stopSelf();
					}catch (Exception e) {
						BackupLog.log(Level.WARNING, "onTermination failed: ", e);
					}
				}
			};
           
           // Background mode shows progress only in the notification, using the progress layout,
           // and gives it a content intent that opens SyncActivity.
           if(mIsBackground){
        	    SyncActivity.isNeedToBroughtToForeground = mIsNormalWakeUp;
        	    notificationBuilder.setCustomContentView(new RemoteViews(getPackageName(), R.layout.notification_progress));
        	    notificationBuilder.getNotification().contentView.setTextViewText(R.id.notification_txt_title, mBackupTitle);
        	   
        	   mCallingIntent = intent;
        	   
               // Runs before the new SyncHandler is assigned, so the itemsBitwise override only
               // happens if an earlier handler is still set. Otherwise the intent's own extras are
               // used.
               setPendingIntent(intent);
               
        	   // new Handler(this) binds to the looper of the thread running onStart, so
        	   // handleMessage runs on that thread.
        	   mSyncHandler = 
        			   new SyncHandler(onTermination, 
                               	 		 getContentResolver(), mActivityHandler = new Handler(this), mBaType, mIsAuto);
        	   // A caller's mask is handed on; without one the handler keeps the backup selection.
        	   if(intent.hasExtra("itemsBitwise"))
        		   mSyncHandler.setCurrentSelectionBitMask(mIetemsBitMasks);
        	   mSyncHandler.setFastBackup(mIsFastBackup);
        	  
        	   BackupLog.log(Level.INFO,"SyncService handler "+mActivityHandler);
           }else{
        	   	// Foreground mode always applies the mask, which is 0 when absent and not a fast
        	   	// backup. It then opens SyncActivity with a copy of the start intent, and NEW_TASK
        	   	// is required when starting an activity from a Service context.
        	   	SyncActivity.isNeedToBroughtToForeground = false;
        	   
	           mSyncHandler = 
	        		    new SyncHandler(onTermination, 
                                        getContentResolver(), mActivityHandler = new Handler(this), mBaType, mIsAuto);
	           mSyncHandler.setCurrentSelectionBitMask(mIetemsBitMasks);
	           mSyncHandler.setFastBackup(mIsFastBackup);
	           
	           intent = (Intent) intent.clone();
	           intent.setClass(this, SyncActivity.class);
	           intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	           startActivity(intent);
	           
	           BackupLog.log(Level.INFO,"SyncService handler "+mActivityHandler);
           }
           
           // The push profile is applied after the handler exists but before its thread starts, so
           // the run sees it from the beginning.
           if(mSyncHandler != null && pushProfile != null){
        	   mSyncHandler.setLocalSyncProfile(pushProfile);
           }
           
           // The sync itself runs on this new thread, and its progress reaches the service only
           // through messages.
           new Thread(mSyncHandler).start();
       }
       
       /**
        * Clones the intent so the caller's copy is untouched. It replaces all flags with
        * EXCLUDE_FROM_RECENTS and targets SyncActivity. Request code 0 with FLAG_UPDATE_CURRENT
        * refreshes the single pending intent with the latest extras.
        */
       private void setPendingIntent(Intent intent){
           if(intent == null)
               return;
    	   
    	   intent = (Intent) intent.clone();
           intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
           intent.setClass(this, SyncActivity.class);
           
           // Puts the handler's current selection into the intent, so reopening the activity
           // reflects the selection as it stands now.
           if(getSyncHandler() != null)
               intent.putExtra("itemsBitwise", getSyncHandler().getCurrentSelectionBitMask());
           
           notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
       }
      
    @Override
    public void onDestroy() {
    	// This is the second caller of onStopService. After a SYNC_END, mSyncHandler is already
    	// null, so only the end logic and the counter change run again.
    	onStopService("SyncService.onDestroy");
    	
    	PrepareSmsActivity.processNotificationRemoveFromDefaults(this);
		
		try{
			// Build.VERSION.SDK is a string, so it is parsed. On API 19 and up, except under one
			// network profile, an activity is started to clear this app from the defaults. Any
			// exception is swallowed so that super.onDestroy still runs.
			if(Integer.parseInt(Build.VERSION.SDK)>=19 && NetSettings.profile != NetSettings.ProfileName.CELLCOM){
				Intent i = new Intent("com.galravo.backup.action.SET_DEFAULT_SMS_RECEIVER");
				i.putExtra("EXTRA_CLEAR_ME_FROM_DEFAULTS", true);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		startActivity(i);
	    	}
	    }catch(Exception e){}
    	
        super.onDestroy();
    }
    
    /**
     * The end logic runs first because it reads mBaType, the success state and the statistics
     * before the handler is stopped and cleared.
     */
    private void onStopService(String source){
    	executeAtSyncEnd();
    	
    	if(mSyncHandler != null)
            mSyncHandler.stopSync("SyncService.onStopService("+source+")");

      	mActivityHandler = null;
      	mSyncHandler = null;
    	serviceInstance--;
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    private EventsMap.Builder prepareSyncAction(String action){
    	return prepareSyncAction(action, null);
    }
    
    /**
     * Always adds four events: the plain action, auto or manual, background or foreground, and
     * first try or not. A fifth is added on first run. "background" is used whenever the run is in
     * background mode or was not a normal wakeup.
     */
    private EventsMap.Builder prepareSyncAction(String action, EventsMap.Builder builder){
    	if(builder == null)
    		builder = new EventsMap.Builder();
    	
    	builder.add(new Event("Sync", action, null, null))
    			.add(new Event("Sync", action, mIsAuto ? "auto" : "manual", null))
    			.add(new Event("Sync", action, (mIsBackground || !mIsNormalWakeUp) ? "background" : "foreground", null))
    			.add(new Event("Sync", action, GProp.appProperties.isFirstTry?"first try":"not first try", null));
    	
    	if(GProp.appProperties.isFirstRun)
    		builder.add(new Event("Sync", action, "first run", null));
    	
    	return builder;
    }
  
	/**
	 * Each case redraws the shared notification for one SyncHandler event. Any exception is
	 * logged, marks the sync as failed and returns false.
	 */
	@Override
    public boolean handleMessage(Message msg) {     
		
        try{
		    switch(msg.what){
		    	
		        // The three progress changes are throttled updates. Title and icon are rewritten
		        // only when the stat class or content type changed.
		        case SyncHandler.HWhat.DOWNLOAD_PROGRESS_CHANGE:{
		            // msg.arg1 is an ordinal into ContentType.values(); a value out of range
		            // throws and is caught below. Title and icon are redrawn only when the stat
		            // references changed.
		            if(correctCurrentStatRefs(DownloadStat.class, 
		            					   DBconstans.ContentType.values()[msg.arg1])){
		            
			            notificationBuilder.getNotification().contentView.
		            		setTextViewText(R.id.notification_txt_title, 
		                    		(mSyncBinder.getBackupActionType() == BackupActionType.Restore ?
		                             getText(R.string.Downloading_data_for_Restore) : 
		                             getText(R.string.Downloading_data_for_Backup)));
			            
			            notificationBuilder.getNotification().contentView.
			            	setImageViewResource(R.id.notification_ico_progress, currentContentType.imageRId);
		            }
		            
		            sendSmartNotification(notificationBuilder, true);
		        }
		        break;
		        
		        // An upload start always rewrites the title and sends without throttling, but it
		        // does not change the icon.
		        case SyncHandler.HWhat.UPLOAD_START:{
		            correctCurrentStatRefs(UploadStat.class, 
		            					   DBconstans.ContentType.values()[msg.arg1]);
		            
		            notificationBuilder.getNotification().contentView.
	            		setTextViewText(R.id.notification_txt_title, 
	                    		(mSyncBinder.getBackupActionType() == BackupActionType.Restore ?
	                             getText(R.string.Uploading_data_for_Restore) : 
	                             getText(R.string.Uploading_data_for_Backup)));
		            
		            sendSmartNotification(notificationBuilder, false);
		        }
		        break;
		        
		        case SyncHandler.HWhat.UPLOAD_PROGRESS_CHANGE:{
		            if(correctCurrentStatRefs(UploadStat.class, 
		            					   DBconstans.ContentType.values()[msg.arg1])){
		            
			            notificationBuilder.getNotification().contentView.
		            		setTextViewText(R.id.notification_txt_title, 
		                    		(mSyncBinder.getBackupActionType() == BackupActionType.Restore ?
		                             getText(R.string.Uploading_data_for_Restore) : 
		                             getText(R.string.Uploading_data_for_Backup)));
			            
			            notificationBuilder.getNotification().contentView.
			            	setImageViewResource(R.id.notification_ico_progress, currentContentType.imageRId);
		            }
		            
		            sendSmartNotification(notificationBuilder, true);
		        }
		        break;
		        
		        // Only sets the title. It becomes visible at the next send.
		        case SyncHandler.HWhat.DOWNLOAD_START:{
		            notificationBuilder.getNotification().contentView.
	            		setTextViewText(R.id.notification_txt_title, 
	                    		(mSyncBinder.getBackupActionType() == BackupActionType.Restore ?
	                             getText(R.string.Uploading_data_for_Restore) : 
	                             getText(R.string.Uploading_data_for_Backup)));
		        }
		        break;
		        
		        // Restores the run title, shows final counts and sends unthrottled.
		        case SyncHandler.HWhat.DOWNLOAD_END:{
		            notificationBuilder.getNotification().contentView.
	            		setTextViewText(R.id.notification_txt_title, mBackupTitle);
		            setProgressChange();
		            sendSmartNotification(notificationBuilder, false);
		        }
		        break;
		        
		        case SyncHandler.HWhat.UPLOAD_END:{
		        	setProgressChange();	        	
	        		sendSmartNotification(notificationBuilder, false);
		        }
	            break;
		        
		        case SyncHandler.HWhat.MONITOR_START:{
		        	correctCurrentStatRefs(MonitorStat.class, DBconstans.ContentType.values()[msg.arg1]);
		        	// The monitor start is recorded so that clients reading the anchor events can
		        	// see when scanning began.
		        	mSyncAnchorHandlerEvents.add(copyFrom(msg));
		        	
		            notificationBuilder.getNotification().contentView.
		              	setTextViewText(R.id.notification_txt_title, 
		                        		(mSyncBinder.getBackupActionType() == BackupActionType.Restore ?
		                        		 getText(R.string.Scanning_data_for_Restore) : 
		                                 getText(R.string.Scanning_data_for_Backup)));
		            
		            notificationBuilder.getNotification().contentView.
		            	setImageViewResource(R.id.notification_ico_progress, currentContentType.imageRId);
		            
		            sendSmartNotification(notificationBuilder, false);
		        }       
		        break;
		        
		        case SyncHandler.HWhat.MONITOR_PROGRESS_CHANGED:{
		        	if(correctCurrentStatRefs(MonitorStat.class, DBconstans.ContentType.values()[msg.arg1])){
			            notificationBuilder.getNotification().contentView.
			              	setTextViewText(R.id.notification_txt_title, 
			                        		(mSyncBinder.getBackupActionType() == BackupActionType.Restore ?
			                        		 getText(R.string.Scanning_data_for_Restore) : 
			                                 getText(R.string.Scanning_data_for_Backup)));
			            
			            notificationBuilder.getNotification().contentView.
			            	setImageViewResource(R.id.notification_ico_progress, currentContentType.imageRId);
		        	}
		            
		            sendSmartNotification(notificationBuilder, true);
		        }       
		        break;
		        
		        case SyncHandler.HWhat.MONITOR_END:{
		        	// The end of monitoring redraws only if the stat changed, then always shows
		        	// final counts unthrottled.
		        	if(correctCurrentStatRefs(MonitorStat.class, DBconstans.ContentType.values()[msg.arg1])){
			            notificationBuilder.getNotification().contentView.
			              	setTextViewText(R.id.notification_txt_title, 
			                        		(mSyncBinder.getBackupActionType() == BackupActionType.Restore ?
			                        		 getText(R.string.Scanning_data_for_Restore) : 
			                                 getText(R.string.Scanning_data_for_Backup)));
			            
			            notificationBuilder.getNotification().contentView.
			            	setImageViewResource(R.id.notification_ico_progress, currentContentType.imageRId);
		        	}
		        	
		        	setProgressChange();
		            sendSmartNotification(notificationBuilder, false);
		        }       
		        break;
	            
	            case SyncHandler.HWhat.UPLOAD_ERROR:{
	            	
	            	// Error messages are recorded and mark the run failed before the notification
	            	// is changed.
	            	mSyncAnchorHandlerEvents.add(copyFrom(msg));
	            	
	            	mSyncBinder.mIsLastSyncSucceeded = false;
	            	// A fresh progress layout replaces the view, dropping earlier text and
	            	// progress. For types outside the switch, the title stays empty.
	            	notificationBuilder.getNotification().contentView = new RemoteViews(getPackageName(), R.layout.notification_progress);
	            	
		            switch (mBaType) {
					case Backup:
					case MediaBackup:					
						notificationBuilder.getNotification().contentView.
	            			setTextViewText(R.id.notification_txt_title, getText(R.string.Backup_failed));
						break;
					case Restore:
						notificationBuilder.getNotification().contentView.
	                    	setTextViewText(R.id.notification_txt_title, getText(R.string.Restore_failure));
						break;

					default:
						break;
					}
	            	sendSmartNotification(notificationBuilder, false);
	            }
	            break;
	            
	            case SyncHandler.HWhat.UPLOAD_ERROR_INSUFFICIENT_SPACE:{
	           	
	            	mSyncAnchorHandlerEvents.add(copyFrom(msg));
	            	
	            	mSyncBinder.mIsLastSyncSucceeded = false;
	            	// The quota message uses the plain layout, which has no progress bar.
	            	notificationBuilder.getNotification().contentView = new RemoteViews(getPackageName(), R.layout.notification);
	            	
	            	
	            	notificationBuilder.getNotification().contentView.
            			setTextViewText(R.id.notification_txt_title, getText(R.string.reached_maximum_quota));
	            	
	            	sendSmartNotification(notificationBuilder, false);
	            }
	            break;
	            
	            case SyncHandler.HWhat.UPLOAD_ERROR_INSUFFICIENT_SPACE_MIDDLE_OF_SYNC:{
	           	
	            	mSyncAnchorHandlerEvents.add(copyFrom(msg));
	            	
	            	// A mid-sync quota error refreshes the content intent and opens SyncActivity
	            	// through bringToForeGround, which calls stopForeground. The later
	            	// sendSmartNotification then calls startForeground again if the bar is in use.
	            	setPendingIntent(mCallingIntent);
	            	
	            	// The global marker object is created only if none exists yet.
	            	if(GProp.low_memory_application_close_indicator == null){
	        			GProp.low_memory_application_close_indicator = new Object();
	            	}
	            	
	            	mSyncBinder.bringToForeGround();
	            	
	            	notificationBuilder.getNotification().contentView = new RemoteViews(getPackageName(), R.layout.notification);
	            	
	            	notificationBuilder.getNotification().contentView.
            			setTextViewText(R.id.notification_txt_title, getText(R.string.reached_maximum_quota));
	            	
	            	sendSmartNotification(notificationBuilder, false);
	            }
	            break;
		        
		        case SyncHandler.HWhat.SYNC_IN_PROGRESS:{
		        	// Only recorded; the notification is unchanged.
		        	mSyncAnchorHandlerEvents.add(copyFrom(msg));
		        } 
		        break;
		        	
		        case SyncHandler.HWhat.SYNC_END:{
		        	// The finally block always runs onStopService, even if a notification step
		        	// throws.
		        	try{
		            	setPendingIntent(mCallingIntent);
	
			            // A failed run brings the UI forward. A successful run that was automatic,
			            // in the background and not a normal wakeup stops ConnectionService
			            // instead.
			            if(!mSyncBinder.isLastSyncFinishedSuccessfully()){
			            	
			            	if(GProp.low_memory_application_close_indicator == null){
			        			GProp.low_memory_application_close_indicator = new Object();
			            	}
			            	
			            	mSyncBinder.bringToForeGround();
			            }
		            	else{
		            		if(mSyncBinder.isAuto() && mSyncBinder.isInBackgroundMode() && !mSyncBinder.isNormalWakeup()){
		            			
		            			SyncActivity.isNeedToBroughtToForeground = false;
		            			stopService(new Intent(SyncService.this, ConnectionService.class));
		            		}
		            	}
		            	
		            	// Recorded after the success check, so the end message is in the list by
		            	// the time any client reacts to it.
		            	mSyncAnchorHandlerEvents.add(copyFrom(msg));
		            	
		            	notificationBuilder.setCustomContentView(new RemoteViews(getPackageName(), R.layout.notification));
			            
		            	try {
			            	CharSequence nTitle = null;
			            	
			            	switch (mBaType) {
								case Backup:
									nTitle = getText(R.string.Report_Backed_up_TITLE);
									break;
								case Restore:
									nTitle = getText(R.string.Report_Restored_TITLE);
									break;
								case MediaBackup:
									nTitle = getText(R.string.Report_Media_files_upload_TITLE);
									break;
								default:
									break;
							}
		            		
			                notificationBuilder.getNotification().contentView.setTextViewText(R.id.notification_txt_title, nTitle);
	
			                // The report line is based on isLastSyncFinishedSuccessfully, which
			                // also counts failed items in the current stat collection.
			                notificationBuilder.getNotification().contentView.setTextViewText(R.id.notification_txt_report, "Synchronization finished "+ 
			                                                                                         (mSyncBinder.isLastSyncFinishedSuccessfully() ? " SUCCESSFULLY" : " UNSUCCESSFULLY" ));
			                sendSmartNotification(notificationBuilder, false); 
		            	} catch (Exception e) {
		            		BackupLog.log(Level.SEVERE, "", e);
						}
		        	}
		            finally{
		            	onStopService("SyncService.handleMessage");
		            }
		        }
		        break;
		        
		        case SyncHandler.HWhat.SYNC_START:{
		        	
		        	// The start is recorded and the view is reset to the progress layout for the
		        	// new run.
		        	mSyncAnchorHandlerEvents.add(copyFrom(msg));
		        	
	        		notificationBuilder.setCustomContentView(
	        				new RemoteViews(getPackageName(), R.layout.notification_progress));
	        		
	        		sendSmartNotification(notificationBuilder, false);
		        }
		        break;
		        
		        case SyncHandler.HWhat.DOWNLOAD_ERROR_NOT_ENOUGH_SPACE:{
		        	
		        	mSyncAnchorHandlerEvents.add(copyFrom(msg));
		        	
		        	mSyncBinder.mIsLastSyncSucceeded = false;
		             	 
	            	// A not-enough-space error on download switches to the plain layout with the
	            	// No_memory title.
	            	notificationBuilder.setCustomContentView(
	            			new RemoteViews(getPackageName(), R.layout.notification));
	            	notificationBuilder.getNotification().contentView.
	            		setTextViewText(R.id.notification_txt_title, getText(R.string.No_memory));
	            	sendSmartNotification(notificationBuilder, false);
		        }
		        break;
		        
		        case SyncHandler.HWhat.DOWNLOAD_ERROR:{
		        	
		        	mSyncAnchorHandlerEvents.add(copyFrom(msg));
		        	
		        	mSyncBinder.mIsLastSyncSucceeded = false;
	               	 
	            	// The title is written several times and the last write wins. Backup and media
	            	// backup end with Backup_failed, restore ends with Restore_failure, and other
	            	// types keep the quota text.
	            	notificationBuilder.getNotification().contentView = new RemoteViews(getPackageName(), R.layout.notification);
               		
               		notificationBuilder.getNotification().contentView.
               			setTextViewText(R.id.notification_txt_title, getText(R.string.reached_maximum_quota));

               		switch (mBaType){
						case Backup:
						case MediaBackup:
							notificationBuilder.getNotification().contentView.
								setTextViewText(R.id.notification_txt_title, getText(R.string.Backup_failed));
							break;
						case Restore:
							notificationBuilder.getNotification().contentView.
                    			setTextViewText(R.id.notification_txt_title, getText(R.string.Restore_failure));
							break;

						default:
							break;
					}

                	sendSmartNotification(notificationBuilder, false);
		        }
		        break;
		        
		        case SyncHandler.HWhat.ERROR_CONNECTIVITY:{
		        	
		        	mSyncAnchorHandlerEvents.add(copyFrom(msg));
		        	
		        	mSyncBinder.mIsLastSyncSucceeded = false;
	                
		        	// The final title depends on the last server response: BUSY gives
		        	// Concurent_Usage, anything else gives Procedure_failure.
		        	notificationBuilder.setCustomContentView(new RemoteViews(getPackageName(), R.layout.notification));
		        	notificationBuilder.getNotification().contentView.
	            		setTextViewText(R.id.notification_txt_title, getText(R.string.No_memory));
		        	
		        	if(mSyncHandler.lastServerResponce == AbstractTransaction.ServerResponse.BUSY){
	        			notificationBuilder.getNotification().contentView.
                			setTextViewText(R.id.notification_txt_title, getText(R.string.Concurent_Usage));
		        	}else{
	        			notificationBuilder.getNotification().contentView.
                			setTextViewText(R.id.notification_txt_title, getText(R.string.Procedure_failure));
		        	}
		        	sendSmartNotification(notificationBuilder, false);
		        }
		        break;
		        
		        default:
		        	break;
		    }
        }catch (Exception e) {
        	BackupLog.log(Level.SEVERE, "Unable to process received message: ", e);	
        	mSyncBinder.mIsLastSyncSucceeded = false;
        	
        	return false;
		}
        
        return true;
    }
	
	/**
	 * Minimum gaps in milliseconds between throttled progress sends: 50 for non-file content and
	 * 350 when the current content type has the File bit.
	 */
	private static final long NOTIFICATION_TIMEOUT = 50;
	private static final long NOTIFICATION_TIMEOUT_MEDIA = 350;
	private long lastTimeNotified = 0;
	
	/**
	 * Example: with file content, last send at 960 and now 1000, the 40 ms gap is not above 350,
	 * so the update is skipped. Non-progress calls short-circuit before currentContentType is
	 * read. A passing progress call first refreshes counts, and startForeground with id 1 replaces
	 * the notification already shown.
	 */
	private void sendSmartNotification(NotificationCompat.Builder notificationBuilder, boolean isProgressUpdate){
		// Progress updates are throttled; all other notifications are sent at once
		if (!isProgressUpdate || System.currentTimeMillis() - lastTimeNotified > 
				((currentContentType.bitWise & ContentType.File.bitWise) == 0 ? NOTIFICATION_TIMEOUT : NOTIFICATION_TIMEOUT_MEDIA)) {
			
			if(isProgressUpdate)
        		setProgressChange();
        	
			if(mIsToUseNotificationBar)
        		startForeground(1, notificationBuilder.build());
        	
			lastTimeNotified = System.currentTimeMillis();
		}
	}
	
	/**
	 * Returns true when the stat class or the content type differs from the cached ones. A class
	 * change forces a new stat lookup even for the same type. Example: cached MonitorStat/Contact,
	 * then UploadStat/Contact refetches both the collection and the stat, and returns true.
	 */
	private boolean correctCurrentStatRefs(	Class<? extends AbstractStat> clazz,
											DBconstans.ContentType contentType){
		
		boolean isDirty = false;
		
		if(currentStatClass == null || !(currentStatClass == clazz)){
			currentStatCollection = GProp.statistics.getStatCollection(clazz);
			currentStatClass = clazz;
			isDirty = true;
		}
		
		if(isDirty || currentContentType != contentType){
			currentStat = currentStatCollection.getStat(contentType);
			currentContentType = contentType;
			isDirty = true;
		}
		
		return isDirty;
	}
	
	/* Cached statistics references *************************/
	
	private Class<? extends AbstractStat> currentStatClass = null;
	private StatCollection currentStatCollection = null;
	private AbstractStat currentStat = null;
	private DBconstans.ContentType currentContentType;
	
	/******************************************************************/
	
	private void setProgressChange() {
    	String progressChangeStr = currentStat.getProgressItemCount() + "/" + currentStat.getTotalItemsCount();

    	if(currentStat instanceof TransferStat && (currentContentType.bitWise & ContentType.File.bitWise) != 0){
    		progressChangeStr+="\t"+Utils2.formatSize(((TransferStat)currentStat).getProgressByteCount()) + "/" 
    				+ Utils2.formatSize(((TransferStat)currentStat).getTotalByteCount());
    		
			// Both the maximum and the progress are scaled by the same byte total, so their ratio
			// is kept.
			notificationBuilder.getNotification().contentView.
				setProgressBar(R.id.notification_progressbar, 
						scaleToInt(((TransferStat)currentStat).getTotalByteCount(), ((TransferStat)currentStat).getTotalByteCount()), 
						scaleToInt(((TransferStat)currentStat).getProgressByteCount(), ((TransferStat)currentStat).getTotalByteCount()), false);
    	}else{
			notificationBuilder.getNotification().contentView.
				setProgressBar(R.id.notification_progressbar, 
						currentStat.getTotalItemsCount(), currentStat.getProgressItemCount(), false);
    	}
    	
		notificationBuilder.getNotification().contentView.setTextViewText(R.id.notification_txt_progress, progressChangeStr);
    }
	
	
	/**
	 * A total that fits in an int is passed through unchanged. Otherwise values are scaled so the
	 * total maps to Integer.MAX_VALUE. Example: total 4294967294 (twice MAX) gives a factor of
	 * 0.5, so a value of 1000000 becomes 500000 and the total becomes 2147483647.
	 */
	private static int scaleToInt(long value, long total){
		if(total <= Integer.MAX_VALUE)
			return (int) value;
		return (int) (value * ((double) Integer.MAX_VALUE / total));
	}
	
	public static boolean isServiceRunning(){
		return serviceInstance > 0;
	}
	
	/**
	 * Client interface. Its methods read and change the enclosing service's fields directly.
	 */
	public class SyncBinder extends Binder{
		
		/**
		 * Reset on each accepted start, and cleared by error messages or by an exception in
		 * handleMessage.
		 */
		public boolean mIsLastSyncSucceeded = true;
		
		public boolean isRunning(){
			return  mSyncHandler != null && mSyncHandler.isInProgress();			
		}
		
		/**
		 *  Allows client to access the inside handler
		 *  @return - sync handler instance;
		 */
		public SyncHandler getSyncHandler(){
			return mSyncHandler;
		}
		
		public void setActivityHandler(Handler trackerHandler){
			// A null handler is replaced by a new Handler on the calling thread's looper. The
			// choice is passed to the running SyncHandler if there is one.
			mActivityHandler = trackerHandler == null ? new Handler() : trackerHandler;
			if(mSyncHandler != null)
				mSyncHandler.setActivityHandler(mActivityHandler);
		}
		
		public final Handler getActivityHandler(){
			return mActivityHandler;
		}
		
		public Vector<Message> getSyncAnchorEvents(){
			// Returns the shared live list, not a copy.
			return mSyncAnchorHandlerEvents;
		}
		
		public AbstractTransaction.ServerResponse getLastResponceState(){
			// Reports UNAVAILABLE when no sync handler exists.
			return (mSyncHandler == null) ? AbstractTransaction.ServerResponse.UNAVAILABLE : mSyncHandler.lastServerResponce;
		}
		
		public void setCurrentSelectionBitMask(int bitwise){
			// Requires a running sync, since it calls mSyncHandler without a null check.
			mSyncHandler.setCurrentSelectionBitMask(bitwise);
		}
		
		public void cancelNotificationBar(){
			
			// Removes the foreground notification 500 ms later. new Handler() needs a looper on
			// the calling thread.
			new Handler().postDelayed(
					new Runnable() {
						
						@Override
						public void run() {
							stopForeground(true);
						}
					}, 500l);	
		}
		
		public BackupActionType getBackupActionType(){
			return mBaType == null ? mLastBackupActionType : mBaType;
		}
		
		public int getCurrentItemsBitMasks(){
			return mIetemsBitMasks;
		}
		
		public boolean isAuto(){
			return mIsAuto;
		}
		
		/**
		 * Without a current stat collection, only the flag decides.
		 */
		public boolean isLastSyncFinishedSuccessfully(){
			boolean isCurrentStatCollectionNull = currentStatCollection == null;
			boolean noItemFailed = !isCurrentStatCollectionNull && currentStatCollection.getFailedTotalItemCount() == 0;
			
			
			return mIsLastSyncSucceeded && 
					(isCurrentStatCollectionNull ?
							true : noItemFailed);
		}
		
		public void resumeSyncThread(){
			// Clears SyncHandler's static wait_for_replay flag.
			SyncHandler.wait_for_replay = false;
		}
		
		public boolean isInBackgroundMode(){
			return mIsBackground;
		}
		
		public boolean isNormalWakeup(){
			return mIsNormalWakeUp;
		}

		public void bringToForeGround() {
			
			try{
				// Opens SyncActivity through the notification's content intent, removes the
				// foreground notification and leaves background mode. If no content intent was
				// set, the exception is logged and the flag stays unchanged.
				notificationBuilder.getNotification().contentIntent.send();
				stopForeground(true);
				mIsBackground = false;
			}catch (Exception e) {
				BackupLog.log(Level.SEVERE,"Unable to bring to foreground", e);	
			}
		}
	}
	
	/**
	 * Created with the service instance, so every onBind returns the same object.
	 */
	final SyncBinder mSyncBinder = new SyncBinder();
	
	/**
	 * The Looper recycles a Message after dispatch, so a copy is stored instead of the original.
	 */
	private Message copyFrom(Message msg){
		Message m = new Message();
		m.copyFrom(msg);
		return m;
	}

	/**
	 * After a successful first restore, clears isFirstRestore and persists the properties. It then
	 * sends the file-transfer byte total to analytics. Example: 5242880 bytes >>> 20 gives
	 * "[5]MB".
	 */
	private void executeAtSyncEnd(){
		BackupLog.log(Level.INFO, "Executing sync end logic");
		
		if(GProp.appProperties.isFirstRestore	&&
			  mSyncBinder.isLastSyncFinishedSuccessfully() 		&&
				  mBaType == BackupActionType.Restore)
		{			  
			try{
				GProp.appProperties.isFirstRestore = false;
				GProp.WriteProperties();
			}catch (Exception e) {
				BackupLog.log(Level.SEVERE, "Unable to store application properties", e);
			}
		}
		
		String bat = null;
		TransferStat ts = null;
		
		try{
	    	// A null mBaType, or a type outside the switch, leaves ts null. The resulting
	    	// exception is caught and only logged, so no event is sent.
	    	switch (mBaType) {
				case Backup:{
					ts = (TransferStat) GProp.statistics.getStatCollection(UploadStat.class).getStat(DBconstans.ContentType.File);
					bat = "Backup";
	    		}break;
	    		
	    		case Restore:{
	    			ts = (TransferStat) GProp.statistics.getStatCollection(DownloadStat.class).getStat(DBconstans.ContentType.File);
	    			bat = "Restore";
	    		}break;
	    		
	    		case MediaBackup:{
	    			ts = (TransferStat) GProp.statistics.getStatCollection(UploadStat.class).getStat(DBconstans.ContentType.File);
	    			bat = "Media Backup";
	    		}break;
	    		
	    		case MediaRestore:{
	    			ts = (TransferStat) GProp.statistics.getStatCollection(DownloadStat.class).getStat(DBconstans.ContentType.File);
	    			bat = "Media Restore";
	    		}break;
	    		
	    		default:
	    			break;
			}
	    	
	    	long data = ts.getTotalByteCount();
	    	TrackerFactory.getInstance(this)
	    		.send(new Event("Sync", bat, "["+(data>>>20)+"]MB", data, true));
		}
		catch (Exception e) {
			BackupLog.log(Level.WARNING, "Unable to send sent size to google analytics");
		}
	}
}
