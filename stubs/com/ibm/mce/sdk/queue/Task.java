// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.queue;

import android.database.Cursor;

/**
 * Stand-in for the MCE SDK's queued task: its row id, the listener class name, and its extras as
 * JSON text.
 */
public class Task {
    private final int id;
    private final String task;
    private final String extra;

    public Task(int id, String task, String extra) {
        this.id = id;
        this.task = task;
        this.extra = extra;
    }

    /**
     * The first row of a cursor over idcol, task and extra, or null when it has none.
     */
    public static Task getTaskFromCursor(Cursor cursor) {
        if (!cursor.moveToFirst()) {
            return null;
        }
        return new Task(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
    }

    public String getTask() {
        return task;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        return "Task{" + id + ", " + task + ", " + extra + "}";
    }
}
