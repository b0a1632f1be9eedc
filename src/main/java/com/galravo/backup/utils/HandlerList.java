/*
 * Keeps android.os.Handler instances in a HashMap keyed by a string id and sends each Handler
 * operation to all of them. Operations without a result loop over values(). Operations with a
 * per-handler result copy values() into an array and return a matching array or list, whose i-th
 * entry belongs to the i-th handler in the map's iteration order. That order is unspecified but
 * stays stable while the map is unchanged, so adding or removing entries between calls shifts
 * which position belongs to which handler.
 */
package com.galravo.backup.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Printer;

import java.util.HashMap;
import java.util.Map;

public class HandlerList extends HashMap<String, Handler> {

    /**
     * Starts with capacity 1 because the map begins with a single handler.
     */
    public HandlerList(String handler_id, Handler handler) {
        super(1);
        put(handler_id, handler);
    }

    public HandlerList(int initialCapacity) {
        super(initialCapacity);
    }

    public HandlerList(Map<? extends String, ? extends Handler> map) {
        super(map);
    }

    public HandlerList() {
        super();
    }


    /**
     * Calls each handler's handleMessage directly on the current thread with the same Message
     * instance, bypassing any queue. Each handler therefore sees any change an earlier handler
     * made to msg.
     */
    public void handleMessage(Message msg) {
        for (Handler handler : values()) {
            handler.handleMessage(msg);
        }
    }

    public void dispatchMessage(Message msg) {
        for (Handler handler : values()) {
            handler.dispatchMessage(msg);
        }
    }

    /**
     * Builds one Message per handler through that handler's own obtainMessage, so each message
     * targets its own handler. toArray fills arr because arr is exactly size() long. An empty map
     * gives an empty list.
     */
    public MessageList obtainMessage() {
        MessageList list = new MessageList(size());
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < size() ; i++) {
            list.add(handlers[i].obtainMessage());
        }
        return list;
    }

    public MessageList obtainMessage(int what) {
        MessageList list = new MessageList(size());
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < size() ; i++) {
            list.add(handlers[i].obtainMessage(what));
        }
        return list;
    }

    public MessageList obtainMessage(int what, Object obj) {
        MessageList list = new MessageList(size());
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < size() ; i++) {
            list.add(handlers[i].obtainMessage(what, obj));
        }
        return list;
    }

    public MessageList obtainMessage(int what, int arg1, int arg2) {
        MessageList list = new MessageList(size());
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < size() ; i++) {
            list.add(handlers[i].obtainMessage(what, arg1, arg2));
        }
        return list;
    }

    public MessageList obtainMessage(int what, int arg1, int arg2, Object obj) {
        MessageList list = new MessageList(size());
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < size() ; i++ ) {
            list.add(handlers[i].obtainMessage(what, arg1, arg2, obj));
        }
        return list;
    }

    /**
     * The same Runnable goes to every handler, so it runs once per handler on that handler's
     * looper thread. result[i] is false where the i-th handler's queue refused it.
     */
    public boolean[] post(Runnable r) {
        boolean[] result = new boolean[size()];
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < result.length; i++) {
            result[i] = handlers[i].post(r);
        }

        return result;
    }

    /**
     * Every handler gets the same absolute uptime, so all runs are aimed at one moment.
     */
    public boolean[] postAtTime(Runnable r, long uptimeMillis) {
        boolean result[] = new boolean[size()];
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < result.length; i++) {
            result[i] = handlers[i].postAtTime(r, uptimeMillis);
        }

        return result;
    }

    public boolean[] postAtTime(Runnable r, Object token, long uptimeMillis) {
        boolean result[] = new boolean[size()];
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < result.length; i++) {
            result[i] = handlers[i].postAtTime(r, token, uptimeMillis);
        }

        return result;
    }

    /**
     * Each handler computes delayMillis from the moment its own call runs, so later handlers in
     * the loop are scheduled slightly later.
     */
    public boolean[] postDelayed(Runnable r, long delayMillis) {
        boolean result[] = new boolean[size()];
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < result.length; i++) {
            result[i] = handlers[i].postDelayed(r, delayMillis);
        }

        return result;
    }

    public boolean[] postAtFrontOfQueue(Runnable r) {
        boolean result[] = new boolean[size()];
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        // Runs backwards because each front-of-queue insert lands ahead of the one before it. When
        // handlers share a looper, handlers[0]'s runnable therefore ends up first, matching the
        // forward order the other methods use.
        for (int i = result.length-1; i >= 0; i--) {
            result[i] = handlers[i].postAtFrontOfQueue(r);
        }

        return result;
    }

    /**
     * Removes pending posts of r from every handler. Handlers that never received r are
     * unaffected.
     */
    public void removeCallbacks(Runnable r) {
        for (Handler handler : values()) {
            handler.removeCallbacks(r);
        }
    }

    public void removeCallbacks(Runnable r, Object token) {
        for (Handler handler : values()) {
            handler.removeCallbacks(r, token);
        }
    }

    public boolean[] sendMessage(Message msg) {
        boolean result[] = new boolean[size()];
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < result.length; i++) {
            // Message.obtain(msg) gives each handler its own copy, because one Message instance
            // can be queued only once. The caller's msg itself is never enqueued and stays with
            // the caller.
            result[i] = handlers[i].sendMessage(Message.obtain(msg));
        }

        return result;
    }

    public boolean[] sendEmptyMessage(int what) {
        boolean result[] = new boolean[size()];
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < result.length; i++) {
            // Each handler creates its own empty message, so no copy is needed here.
            result[i] = handlers[i].sendEmptyMessage(what);
        }

        return result;
    }

    public boolean[] sendEmptyMessageDelayed(int what, long delayMillis) {
        boolean result[] = new boolean[size()];
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < result.length; i++) {
            result[i] = handlers[i].sendEmptyMessageDelayed(what, delayMillis);
        }

        return result;
    }

    public boolean[] sendEmptyMessageAtTime(int what, long uptimeMillis) {
        boolean result[] = new boolean[size()];
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < result.length; i++) {
            result[i] = handlers[i].sendEmptyMessageAtTime(what, uptimeMillis);
        }

        return result;
    }

    public boolean[] sendMessageDelayed(Message msg, long delayMillis) {
        boolean result[] = new boolean[size()];
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < result.length; i++) {
            // Copies msg for each handler, as sendMessage does, with the same per-call timing as
            // postDelayed.
            result[i] = handlers[i].sendMessageDelayed(Message.obtain(msg), delayMillis);
        }

        return result;
    }

    public boolean[] sendMessageAtTime(Message msg, long uptimeMillis) {
        boolean result[] = new boolean[size()];
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < result.length; i++) {
            result[i] = handlers[i].sendMessageAtTime(Message.obtain(msg), uptimeMillis);
        }

        return result;
    }

    public boolean[] sendMessageAtFrontOfQueue(Message msg) {
        boolean result[] = new boolean[size()];
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        // Runs backwards for the same reason as postAtFrontOfQueue, with a separate copy of msg
        // for each handler.
        for (int i = result.length-1; i >= 0; i--) {
            result[i] = handlers[i].sendMessageAtFrontOfQueue(Message.obtain(msg));
        }

        return result;
    }

    public void removeMessages(int what) {
        for (Handler handler : values()) {
            handler.removeMessages(what);
        }
    }

    public void removeMessages(int what, Object object) {
        for (Handler handler : values()) {
            handler.removeMessages(what, object);
        }
    }

    public void removeCallbacksAndMessages(Object token) {
        for (Handler handler : values()) {
            handler.removeCallbacksAndMessages(token);
        }
    }

    /**
     * result[i] answers for the i-th handler in iteration order. Any true entry means at least one
     * handler still has a matching message pending.
     */
    public boolean[] hasMessages(int what) {
        boolean result[] = new boolean[size()];
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < result.length; i++) {
            result[i] = handlers[i].hasMessages(what);
        }

        return result;
    }

    public boolean[] hasMessages(int what, Object object) {
        boolean result[] = new boolean[size()];
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < result.length; i++) {
            result[i] = handlers[i].hasMessages(what, object);
        }

        return result;
    }

    /**
     * Handlers that share a thread return the same Looper, so entries can repeat.
     */
    public Looper[] getLooper() {
        Looper result[] = new Looper[size()];
        Handler arr[] = new Handler[size()];
        final Handler[] handlers = values().toArray(arr);
        for (int i = 0; i < result.length; i++) {
            result[i] = handlers[i].getLooper();
        }

        return result;
    }

    /**
     * Dumps each handler in turn with the same prefix, so nothing marks where one handler's output
     * ends.
     */
    public void dump(Printer pw, String prefix) {
        for (Handler handler : values()) {
            handler.dump(pw, prefix);
        }
    }

    @Override
    public String toString() {
        StringBuilder strb = new StringBuilder();
        int i=0;
        for (Handler handler : values()) {
            strb.append("Handler id: [");
            strb.append(i); strb.append("]");
            strb.append(handler.toString()); strb.append("\n");
            i++;
        }
        return strb.toString();
    }
}
