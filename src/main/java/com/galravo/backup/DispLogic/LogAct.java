/*
 * Shows the records of BackupLog as a live list. onCreate registers a Handler with BackupLog and
 * binds an ArrayAdapter directly to the records list. Each LOG_CHANGED message then refreshes the
 * adapter. Any options menu item opens AppDSettingsActivity.
 */
package com.galravo.backup.DispLogic;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.R;

import java.util.logging.Level;

public class LogAct extends ListActivity implements Runnable,Handler.Callback
{
	ArrayAdapter logRecAdapter;
	/**
	 * Built when the activity is constructed, which ties it to the main looper, so handleMessage
	 * can update the adapter on the UI thread.
	 */
	Handler handler = new Handler(this);
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BackupLog.setHandler(handler);
        // The adapter wraps BackupLog.records itself, so new entries appear once it is notified.
        setListAdapter(logRecAdapter = new ArrayAdapter(this, R.layout.logrecord, BackupLog.records));
    }
	
	int runtimes = 0;
	/**
	 * Writes a FINE test record every 100 ms while runtimes stays below 100.
	 */
	@Override
	public void run() 
	{
		while(runtimes < 100) 
		{
			try {Thread.sleep(100);}
			catch (InterruptedException e) {e.printStackTrace();}
			BackupLog.log(Level.FINE, "Test Log");			
		}
	}

	@Override
	public boolean handleMessage(Message m) 
	{
		switch (m.what) 
		{
    	// LOG_CHANGED makes the list re-read BackupLog.records.
    	case BackupLog.LOG_CHANGED: 
    		logRecAdapter.notifyDataSetChanged();
    		return true;
		}
		// Returning false for any other message leaves it to the Handler's own handling.
		return false;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.log_act, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Every menu item, whichever was chosen, opens the settings screen.
    	startActivity(new Intent(this, AppDSettingsActivity.class));
         return true;
    }
}
