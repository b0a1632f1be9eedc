/*
 * Stores the task queue as rows of a content provider at queueUri, each with an idcol, a task type
 * and a JSON extra string. The head is the row with the smallest idcol, selected by a subquery on
 * queueTableName, so queue order follows the ids the provider assigns on insert. Every operation
 * is its own resolver call with no transaction, and poll is a peek followed by a separate delete.
 * getAllTasks feeds only the debug logs that print the full contents around each change.
 */
package com.ibm.mce.sdk.queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ibm.mce.sdk.util.Logger;

import java.util.LinkedList;
import java.util.List;

abstract public class TasksQueueImpl implements TasksQueue {

    private static final String TAG = "TasksQueue";
    
    private Context context; 
    private Uri queueUri;
    private String queueTableName;
    
    public TasksQueueImpl(Context context, Uri queueUri, String queueTableName) {
        this.context = context;
        this.queueUri = queueUri;
        this.queueTableName = queueTableName;
    }

	@Override
	public void offer(String listenerType, String extra) {
        Logger.d(TAG, "Added for " + getClass().getName() + ": " + listenerType + " [" + extra + "]");
        ContentValues values = new ContentValues();
        values.put("task", listenerType);
        values.put("extra", extra);
        context.getContentResolver().insert(queueUri, values);
        Logger.d(TAG, " After add tasks are " + getAllTasks(context));        
    }

    @Override
    public int elementCount() {
        int count = 0;
        // Only idcol is projected because just the row count is needed; a null cursor counts as
        // zero.
        Cursor cursor = context.getContentResolver().query(queueUri, new String[]{"idcol"}, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    @Override
    public Task peek() {
        Task task = null;
        Logger.d(TAG, "on task peek state is " + getAllTasks(context));
        // The table name is concatenated into the subquery, so it must name the table behind
        // queueUri for the head lookup to work.
        Cursor cursor = context.getContentResolver().query(queueUri, new String[]{"idcol", "task", "extra"}, 
        		" idcol = (select min(idcol) FROM " + queueTableName + ")", null, null);
        if (cursor != null) {
            task = Task.getTaskFromCursor(cursor);
            Logger.d(TAG, "Loaded for " + getClass().getName() + ": " + task);
            cursor.close();
            Logger.d(TAG, "task peek returned " + task);

        }else {
            Logger.d(TAG, "task peek returned null");
        }        
        return task;
    }

    @Override
    public void remove() {
        Logger.d(TAG, "on task remove state is " + getAllTasks(context));
        // Deletes only the row with the smallest idcol; on an empty table the subquery yields NULL
        // and no row matches.
        context.getContentResolver().delete(queueUri, 
        		" idcol = (select min(idcol) FROM " + queueTableName + ")", null);
        Logger.d(TAG, "Remove head for " + getClass().getName());
    }
    
    @Override
    public void removeAll() {
        Logger.d(TAG, "on task remove all state is " + getAllTasks(context));
        context.getContentResolver().delete(queueUri, null, null);
        Logger.d(TAG, "Removed all tasks from " + queueUri);        
    }
    
    @Override
    public Task poll() {
        Task task = peek();
        remove();
        Logger.d(TAG, "task poll returned " + task);
        return task;
    }
    
    private List<Task> getAllTasks(Context context){
    	Cursor cursor = context.getContentResolver().query(queueUri, new String[]{"idcol", "task", "extra"}, null, null, null);
    	List<Task> alarms = new LinkedList<Task>();
    	if(cursor != null && cursor.getCount() > 0){
    		while(cursor.moveToNext()){
    			// Column indexes follow the projection order: idcol, task, extra.
    			Task task = new Task(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
    			alarms.add(task);
    		}	    		
    	}	   
    	if(cursor != null){
    		cursor.close();
    	}
    	return alarms;
    }
}
