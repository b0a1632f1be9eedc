/*
 * Holds app-wide static references to the current, last created, main and sync activities. It runs
 * a replaceable action when a sync completes and checks whether another app's activity is in
 * front. The default action either finishes the calling activity or, when no main activity is
 * registered, first opens the home screen.
 */
package com.galravo.backup.DispLogic;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.galravo.backup.AppData.BackupLog;

import java.util.List;
import java.util.logging.Level;

public class DispManager
{
	public static SyncActivity syncActivity = null;
	public static AbstractActivity currentActivity = null;
	public static AbstractActivity lastCreatedActivity = null;
	public static AbstractBackupActivity mainActivity = null;
	
	private static ISyncCompleteAction mOnSyncCompleteAction = new ISyncCompleteAction() {
		
		@Override
		public void executeAction(Activity activity) {
			
			// Without a registered main activity, finishing alone would leave nothing behind, so
			// the home screen is opened first. CLEAR_TOP with SINGLE_TOP reuses an existing
			// instance, and adding the two distinct flag bits equals OR-ing them.
			if(mainActivity == null)
			{
				Intent intent = new Intent("il.co.orange.mybox.Home");
		    	
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + 
		    			Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    	
		    	activity.startActivity(intent);
		    	activity.finish();
			}
			else
				activity.finish();
		}
	};
	
	public interface ISyncCompleteAction
	{
		public void executeAction(Activity activity);
	}
	
	public static void setOnSyncCompleteAction(ISyncCompleteAction action)
	{
		mOnSyncCompleteAction = action;
	}
	
	/**
	 * Returns false only when the action was set to null, so callers can fall back to their own
	 * handling.
	 */
	public static boolean executeOnSyncComleteAction(Activity activity)
	{
		if(mOnSyncCompleteAction == null)
			return false;
		
		mOnSyncCompleteAction.executeAction(activity);
		
		return true;
	}
	
	public static boolean isApplicationInBackground(final Context context) {
	    return isApplicationInBackground(context, context.getPackageName());
	}
	
	/**
	 * Only the single top task is inspected. It reports background only when that task's top
	 * activity belongs to another package; an empty task list or any error yields false.
	 */
	public static boolean isApplicationInBackground(final Context context, final String packageName) {
	    try {
	        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        List<RunningTaskInfo> taskList = am.getRunningTasks(1);
	        if (!taskList.isEmpty()) {
	            ComponentName topActivity = taskList.get(0).topActivity;
	            if (!topActivity.getPackageName().equals(packageName))
	            	return true;
	        }
	    }
	    catch (Exception e) {
	    	BackupLog.log(Level.SEVERE, "Error", e);
	    }
	    return false;
	}
}
