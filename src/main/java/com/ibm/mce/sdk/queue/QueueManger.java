/*
 * Keeps a persistent first-in, first-out queue of tasks, each a listener class name plus JSON
 * extras, and makes sure only the head task has a scheduled job. add stores a task and starts its
 * alarm only when the queue was empty. success removes the finished head and starts the next one,
 * while failed re-schedules the head as a retry. All three share one static lock and run through
 * the same TasksQueue. Tasks stamped earlier than a stored last clear time count as expired and
 * are neither advanced nor retried. Any Throwable in these paths disables the SDK's alarms.
 */
package com.ibm.mce.sdk.queue;

import android.content.Context;

import com.ibm.mce.sdk.Preferences;
import com.ibm.mce.sdk.alarm.AlarmHelper;
import com.ibm.mce.sdk.job.MceSdkOneTimeJob;
import com.ibm.mce.sdk.task.MceSdkOneTimeTask;
import com.ibm.mce.sdk.task.MceSdkTaskScheduler;
import com.ibm.mce.sdk.util.Iso8601;
import com.ibm.mce.sdk.util.Logger;
import com.ibm.mce.sdk.wi.AlarmScheduler;
import com.ibm.mce.sdk.wi.BaseAlarmReceiver;
import com.ibm.mce.sdk.wi.QueueAlarmListener;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues tasks so that only the task at the head of the queue is started; the next one is started
 * when the current one completes successfully.
 */
abstract public class QueueManger {
	
    private static final String TAG = "QueueManger";
    /**
     * Static, so every QueueManger instance and subclass shares one lock; add, success and failed
     * each run their whole check, modify and schedule sequence under it, so an empty check and the
     * following insert or removal cannot interleave.
     */
    private static final Object lock  = new Object();// an object for synchronizing threads
    public static final String ID_KEY = "QUEUE_TASK_ID";
    /**
     * TIME_KEY and ID_KEY are written into every task's extras by add; TIME_KEY holds the enqueue
     * time in epoch milliseconds as a decimal string, which isExpired reads back.
     */
    public static final String TIME_KEY = "QUEUE_TIME_KEY";
    /**
     * Preference key for the cutoff time; tasks whose stored time is earlier than this value are
     * treated as expired.
     */
    private static final String LAST_CLEAR_TIME_KEY = "QUEUE_LAST_CLEAR_TIME";
    
    private Context context; 
    private TasksQueue tasksQueue;
    
    public QueueManger(Context context, TasksQueue tasksQueue) {
        this.context = context;
        this.tasksQueue = tasksQueue;
    }

	private void disableSDK(){
    	AlarmHelper.disableSdkAlarms(context);
    }
	
    /**
     * When passedExtras is non-null, the caller's own map receives the time and id entries. The
     * empty check runs before the insert, so when it passes, the new task becomes the head and its
     * alarm is started; otherwise the task waits until success advances the queue to it.
     */
    public void add(QueueAlarmListener listener, Map<String, String> passedExtras) {
    	try{	
    		
		    synchronized (lock) {
		    	
		    	Map<String, String> extras = passedExtras ;
		    	if(extras == null){
		    		extras = new HashMap<String, String>();
		    	}
		    	
		        // Add the current time to the task so we can see if the task is expired later
		        long currentTime = System.currentTimeMillis();	        
		        Logger.d(TAG, "Setting task time for listener " + listener.getClass().getName() + " to " + currentTime + " (" + Iso8601.toPrintableString(new Date(currentTime)) + ")");		        
		        extras.put(TIME_KEY, currentTime + "");
				// Give every task a unique id.
				extras.put(ID_KEY, UUID.randomUUID().toString());
				// This JSON form is what the queue stores as the extra string; isExpired and
				// convertStringExtratoMapExtra parse it back.
				JSONObject extra = new JSONObject(extras);
	
		        if (isQueueEmpty()) {
		            // No pending tasks: queue this one and start its alarm right away
		            Logger.d(TAG, "____ (Add) Queue is empty for Listener: " + listener.getClass().getName() + ", Start alarm ____");
		            addToQueue(listener.getClass().getName(), extra);
		            startAlarm(listener, true, extras, false);
		        } else {
		            Logger.d(TAG, "____ (Add) Queue is not empty, just add task for Listener:" + listener.getClass().getName() + " to the Queue ----");
		            addToQueue(listener.getClass().getName(), extra);                           
		        }
        	}
    	}
    	catch(Throwable t){
    		// Any failure here, including a null listener or a storage error, turns off the SDK's
    		// alarms instead of propagating.
    		disableSDK();
    	}
    }
    
    /**
     * Called when the head task has finished. The head is removed only when it is not expired and
     * its listener can be instantiated; then the new head, if any, has its stored extras parsed
     * back to a map and its alarm started. An expired head is left in place and nothing further is
     * scheduled.
     */
    public void success() {
    	try{
			synchronized (lock) {
				// Remove the completed head task and start the alarm for the next one, if any.
				Task task = tasksQueue.peek();
				if(task != null){
					if (!isExpired(task)) {
						String listenerName = task.getTask(); 
						// Remove the corresponding task and check if the queue is empty
						Logger.d(TAG, "[TASKQUEUE] Completed Successfully " + task);
						// removeFromQueue ignores a null listener, so if the stored class name
						// cannot be loaded, the head row stays queued.
						removeFromQueue(getListener(listenerName));
						
						if(!isQueueEmpty()){
							task = tasksQueue.peek();	
							if(task != null){
								QueueAlarmListener alarmListener = getListener(task.getTask());
								if(alarmListener != null){
									Map<String, String> extras = null;
									
									String extra = task.getExtra();
									if(extra != null){				            
										try{
											// If parsing fails, extras stays null and the alarm
											// below is still started, just without extras.
											extras = convertStringExtratoMapExtra(extra);
										}
										catch(JSONException e){
											Logger.e(TAG, "Failed to convert string to map extra", e);
										}
									}
									startAlarm(alarmListener, true, extras, false);
									Logger.d(TAG, "---- (Success) Queue is not start alarm for Listener: " + task.getTask() + " ----");
								}
							}
						}
						else{
							Logger.d(TAG, "---- (Success) Queue is empty. ----");
						}
					}
				}
			}
    	}
        catch(Throwable t){
	    	disableSDK();
	    }
    }
    
    /**
     * success and failed skip any task whose stored time is strictly less than this value; for
     * example, a task queued at 1000 with a clear time of 2000 is expired, while one queued at
     * 2000 is not.
     */
    public static void setLastClearTime(Context context, long time) {
        Logger.d(TAG, "Setting last queue clear time to " + time);
        Preferences.setLong(context, LAST_CLEAR_TIME_KEY, time);
    }
    
    /**
     * Re-schedules the current head with isFailed set, and the head stays in the queue. Nothing
     * happens when the queue is empty, the head is expired or its listener cannot be created.
     */
    public void failed() {
    	try{
            synchronized (lock) {
            	isQueueEmpty();            	
            	Task task = tasksQueue.peek();
            	
            	if(task != null){
            		if(!isExpired(task)){
						// The head task failed; start its alarm again for a retry
						Map<String, String> extras = null;
						QueueAlarmListener alarmListener = getListener(task.getTask());
						if(alarmListener != null){
							
							
							String extra = task.getExtra();
							if(extra != null){
								try{
									extras = convertStringExtratoMapExtra(extra);
								}
								catch(JSONException e){
									Logger.e(TAG, "Failed to convert string to map extra", e);
								}	
							}
							Logger.d(TAG, "[TASKQUEUE] Failed " + task);
							startAlarm(alarmListener, false, extras, true);
						}                    		
            		}
            	}            
            }
    	}
        catch(Throwable t){
	    	disableSDK();
	    }
    }
    
    /**
     * A missing or unparsable extra, or a missing TIME_KEY, gives a task time of 0. The clear time
     * defaults to -1 when never set, so until setLastClearTime is called, no task with a
     * non-negative time is expired.
     */
    private boolean isExpired(Task task) {
        // Check to see if the time of the task is before the last clear time
        long taskTime = 0;
        String extra = task.getExtra();
        if (extra != null) {
            try {
                JSONObject extras = new JSONObject(extra);
                taskTime = Long.parseLong(extras.optString(TIME_KEY, "0"));
            } catch (JSONException e) {
                // unparsable extra: treat the task time as 0
            }
        }
        Logger.d(TAG, "Task time for task " + task + ": " + taskTime + " (" + Iso8601.toPrintableString(new Date(taskTime)) + ")");
        
        long clearTime = Preferences.getLong(context, LAST_CLEAR_TIME_KEY, -1L);
        Logger.d(TAG, "Task clear time " + clearTime + " (" + Iso8601.toPrintableString(new Date(clearTime)) + ")");
        
        if (taskTime < clearTime) {
            Logger.d(TAG, "Task " + task + " is expired");
            return true;
        }
        
        return false;
    }
    
    /**
     * Builds a QueuedTask for the listener's job class and hands it to the task scheduler; only
     * extras and isFailed reach the scheduler, and isSuccess appears only in the log. Exceptions
     * such as a job class that cannot be instantiated are logged and swallowed here, so they never
     * reach the callers' disableSDK paths.
     */
    private void startAlarm(QueueAlarmListener alarmListener, boolean isSuccess, Map<String, String> extras, boolean isFailed) {
        Logger.d(TAG, "Start alarm: " + alarmListener + " " + isSuccess + " " + isFailed);
        try {
            QueuedTask task = getTask(context, alarmListener);
            MceSdkTaskScheduler.startQueuedTask(context, task, extras, isFailed);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to start alarm", e);
        }
    }

	//------------------------------------------------------------------------------------------------------------ basic queue methods    
    //---------------- Basic methods for local db operation     
    public void clearQueue() {
        // Deletes every stored task row; unlike removeFromQueue, it does not cancel alarms or
        // back-off for the head.
        tasksQueue.removeAll();
    }
    
    
    
    /**
     * Check if the Queue is empty
     * @return boolean true if the queue is empty., or false otherwise. 
     */
    public boolean isQueueEmpty() {
        // Each call queries the backing store afresh and logs the count, so the answer reflects
        // the provider's current rows.
        int countRemaining = tasksQueue.elementCount();
        Logger.i(TAG, "[TASKQUEUE] Queue count for " + getClass().getName() + " is: " + countRemaining + " ----");
        return countRemaining < 1; 
    }
    
    
    /**
     * The listener's class name is stored as the task type so getListener can recreate it later; a
     * null extra is stored as null.
     */
    private void addToQueue(String listenerType, JSONObject extra){
    	String strExtra = null;
    	if(extra != null){
    	    strExtra = extra.toString();	
    	}        
        tasksQueue.offer(listenerType, strExtra);
    }
    
    /**
     * Cancels the listener's back-off and any alarm scheduled for it, then deletes the head row;
     * the head is removed whatever its type, so the listener must be the one resolved from the
     * peeked head, as success does.
     */
    private void removeFromQueue(QueueAlarmListener listener) {
        if (listener != null) {
            listener.cancelBackOff(context);
            new AlarmScheduler(context).cancel(context, listener);
            tasksQueue.remove();
        }
    }
    
    /**
     * Resolves a stored class name to a listener through BaseAlarmReceiver; any exception,
     * including a failed cast, yields null, so callers skip scheduling.
     */
    private static QueueAlarmListener getListener(String listenerName) {
        try {
            return (QueueAlarmListener) BaseAlarmReceiver.getListener(listenerName);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to create queue listener: " + listenerName);
            return null;
        }
    }
    
    /**
     * Turns a stored JSON extra back into a map with one entry per top-level key, read with
     * getString; invalid JSON throws JSONException to the caller.
     */
    Map<String, String> convertStringExtratoMapExtra(String extra) throws JSONException{
        JSONObject jExtra = new JSONObject(extra);
        
        Map<String, String> extras = new HashMap<String, String>();
        Iterator<String> keysIter = jExtra.keys();
        
        String key = null;
        while(keysIter.hasNext()){
            key = keysIter.next();
            extras.put(key, jExtra.getString(key));
        }
        return extras;        
    }
    
    //------------------------------------------------------------------------------------------------------------ QueuedTask
    @SuppressWarnings("rawtypes")
	static QueuedTask getTask(Context context, QueueAlarmListener alarmListener) throws Exception {
        // The listener names the job class; newInstance needs an accessible no-argument
        // constructor, and any failure propagates to startAlarm, which logs it.
        Class jobClass = alarmListener.getJobClass(context);
        MceSdkOneTimeJob job = (MceSdkOneTimeJob) jobClass.newInstance();
        return new QueuedTask(alarmListener, job);
    }
    
    /**
     * Pairs the listener with a fresh job instance so the scheduler can run it as a one-time task.
     */
    static class QueuedTask extends MceSdkOneTimeTask {
		public QueuedTask(QueueAlarmListener alarmListener, MceSdkOneTimeJob job) {
            super(alarmListener, job);
        }
    }
}
