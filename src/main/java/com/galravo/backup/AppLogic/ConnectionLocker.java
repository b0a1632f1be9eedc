/*
 * Reentrant lock that also carries the last action time, the backup action type and the error
 * level for whoever uses it.
 */
package com.galravo.backup.AppLogic;

import com.galravo.backup.AppData.DBconstans;

import java.util.concurrent.locks.ReentrantLock;

public class ConnectionLocker extends ReentrantLock{
		/**
		 * Zero until it is set; the action type starts as null.
		 */
		public long lastActionTime = 0;
		public DBconstans.BackupActionType lastBackupActionType;

	public ErrorType lastErrorType;

	public ConnectionLocker(){
		super();
		// Starts at NONE, so a new locker reports no error instead of null.
		lastErrorType = ErrorType.NONE;
	}

	    public enum ErrorType {

	        NONE,
	        INFO,
	        WARNING,
	        CRITICAL,
	        
	    }
}
