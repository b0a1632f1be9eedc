/*
 * Holds a group of Android Message objects and applies each Message operation to every element in
 * list order. The static obtain overloads fill a new list from the global Message pool, either a
 * fixed number of messages or one per entry of a HandlerList looked up by boxed index. The
 * instance methods then copy, address, inspect, send, serialize or recycle the whole group.
 */
package com.galravo.backup.utils;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;

import java.util.Collection;
import java.util.Vector;

public class MessageList extends Vector<Message>{
    public MessageList(int capacity, int capacityIncrement) {
        super(capacity, capacityIncrement);
    }

    public MessageList() {
        super();
    }

    public MessageList(Collection<? extends Message> collection) {
        super(collection);
    }

    public MessageList(int capacity) {
        super(capacity);
    }

    /**
     * Each element comes from the shared Message pool, so the list should be handed back with
     * recycle() once it is no longer needed.
     */
    public static MessageList obtain(int size){
        MessageList messageList = new MessageList(size);
        for(int i = 0; i < size; i++){
            messageList.add(Message.obtain());
        }
        return messageList;
    }

    /**
     * Each element is a separate pooled copy of o, so changing one copy leaves the others and o
     * unchanged.
     */
    public static MessageList obtain(int size, Message o){
        MessageList messageList = new MessageList(size);
        for(int i = 0; i < size; i++){
            messageList.add(Message.obtain(o));
        }
        return messageList;
    }

    /**
     * The handler at key i becomes the target of message i, so the result has exactly
     * handler.size() messages in the same order.
     */
    public static MessageList obtain(HandlerList handler){
        MessageList result = new MessageList(handler.size());
        for(int i = 0; i < handler.size(); i++){
            result.add(Message.obtain(handler.get(Integer.valueOf(i))));
        }
        return result;
    }

    public static MessageList obtain(HandlerList handler, Runnable callback){
        MessageList result = new MessageList(handler.size());
        for(int i = 0; i < handler.size(); i++){
            result.add(Message.obtain(handler.get(Integer.valueOf(i)), callback));
        }
        return result;
    }

    public static MessageList obtain(HandlerList handler, int what){
        MessageList result = new MessageList(handler.size());
        for(int i = 0; i < handler.size(); i++){
            result.add(Message.obtain(handler.get(Integer.valueOf(i)), what));
        }
        return result;
    }

    public static MessageList obtain(HandlerList handler, int what, Object obj){
        MessageList result = new MessageList(handler.size());
        for(int i = 0; i < handler.size(); i++){
            result.add(Message.obtain(handler.get(Integer.valueOf(i)), what, obj));
        }
        return result;
    }

    public static MessageList obtain(HandlerList handler, int what, int arg1, int arg2){
        MessageList result = new MessageList(handler.size());
        for(int i = 0; i < handler.size(); i++){
            result.add(Message.obtain(handler.get(Integer.valueOf(i)), what, arg1, arg2));
        }
        return result;
    }

    public static MessageList obtain(HandlerList handler, int what, int arg1, int arg2, Object obj){
        MessageList result = new MessageList(handler.size());
        for(int i = 0; i < handler.size(); i++){
            result.add(Message.obtain(handler.get(Integer.valueOf(i)), what, arg1, arg2, obj));
        }
        return result;
    }

    /**
     * Recycles each message but leaves the references in the list, so the list must not be read or
     * sent afterwards.
     */
    public void recycle(){
        for(Message message: this){
            message.recycle();
        }
    }

    public void copyFrom(Message o){
        for(Message message: this){
            message.copyFrom(o);
        }
    }

    public long[] getWhen(){
        long[] result = new long[size()];
        for(int i = 0; i < size(); i++){
            result[i] = get(i).getWhen();
        }
        return result;
    }

    /**
     * Pairs message i with handlerList.get(i), so handlerList needs an entry for every index from
     * 0 to size() minus 1.
     */
    public void setTarget(HandlerList handlerList){
        for(int i = 0; i < size(); i++){
            get(i).setTarget(handlerList.get(i));
        }
    }

    /**
     * Static and never reset, so key numbers keep rising across every getTarget call on any
     * MessageList.
     */
    private static int id = 0;

    /**
     * Keys are the runtime class name plus the shared counter. For example, a two-message list
     * gets keys ending in _0 and _1, and the next call continues at _2.
     */
    public HandlerList getTarget(){
        HandlerList result = new HandlerList(size());
        for(Message message: this){
            result.put(this.getClass().getCanonicalName()+"_"+(id++), message.getTarget());
        }
        return result;
    }

    public Runnable[] getCallback(){
        Runnable[] result = new Runnable[size()];
        for(int i = 0; i < size(); i++){
            result[i] = get(i).getCallback();
        }
        return result;
    }

    public Bundle[] getData(){
        Bundle[] result = new Bundle[size()];
        for(int i = 0; i < size(); i++){
            result[i] = get(i).getData();
        }
        return result;
    }

    /**
     * Unlike getData, which creates an empty Bundle for a message that has none, this leaves null
     * in that slot.
     */
    public Bundle[] peekData(){
        Bundle[] result = new Bundle[size()];
        for(int i = 0; i < size(); i++){
            result[i] = get(i).peekData();
        }
        return result;
    }

    /**
     * data must hold at least size() Bundles, or the loop runs past its end.
     */
    public void setData(Bundle[] data){
        for(int i = 0; i < size(); i++){
            get(i).setData(data[i]);
        }
    }

    public void sendToTarget(){
        for(Message message: this){
            message.sendToTarget();
        }
    }

    @Override
    public String toString() {
        // Produces one line per message, such as "Message id: [0]" followed by that message's own
        // text.
        StringBuilder result = new StringBuilder();
        int counter = 0;
        for(Message message: this){
            result.append("Message id: [").append(counter++).append("]").append(message.toString()).append("\n");
        }
        return result.toString();
    }

    public int[] describeContents(){
        int[] result = new int[size()];
        for(int i = 0; i < size(); i++){
            result[i] = get(i).describeContents();
        }
        return result;
    }

    /**
     * Messages are written back to back with no count in front, so whatever reads the parcel must
     * already know how many to read.
     */
    public void writeToParcel(Parcel parcel, int i){
        for(Message message: this){
            message.writeToParcel(parcel, i);
        }
    }

}
