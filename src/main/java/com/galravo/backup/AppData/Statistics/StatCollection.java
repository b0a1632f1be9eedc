/*
 * Holds one statistics object per DBconstans.ContentType, indexed by the type's ordinal. The
 * constructor fills every slot reflectively from the element class, and callers update per-type
 * counters through getStat. The summing and reporting methods walk the whole array. Byte and
 * success sums include only TransferStat entries, so a MonitorStat collection yields zero for
 * them.
 */
package com.galravo.backup.AppData.Statistics;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.Vitems.VItem;
import com.galravo.backup.AppData.Vitems.VItemCollection;
import com.galravo.backup.utils.Utils2;

import java.util.logging.Level;

public class StatCollection<T extends AbstractStat> {
    public volatile long operationStartTime = 0;
    public volatile long operationEndTime = 0;
    /**
     * Sized by the number of content types, so every ContentType ordinal is a valid index.
     */
    protected T[] stats = (T[]) new AbstractStat[DBconstans.ContentType.values().length];

    private Class elemetClass;
    private String headLine;

    public StatCollection(Class<T> elementClass, int length) {
        this(elementClass, Utils2.getClassSimpleName(elementClass), length);
    }

    public StatCollection(Class<T> elementClass, String headLine, int length) {
        elemetClass = elementClass;
        this.headLine = headLine;
        for (DBconstans.ContentType type : DBconstans.ContentType.values()){
            // If the class cannot be instantiated, the slot stays null, and the loops below skip
            // null slots.
            try {
                stats[type.ordinal()]= elementClass.newInstance();
            } catch (InstantiationException e) {
            } catch (IllegalAccessException e) {
            }
        }
    }

    public T getStat(DBconstans.ContentType t){
        return stats[t.ordinal()];
    }

    public void setStat(DBconstans.ContentType t, T stat){
        stats[t.ordinal()] = stat;
    }

    @Override
    public String toString() {
        // Equal start and end times, as when neither was set and both stay 0, print only the
        // headline.
        if (operationEndTime == operationStartTime)
            return headLine + "\n\tunaplicable\n";

        StringBuilder sb = new StringBuilder(headLine + "\n");
        long elapsed = operationEndTime - operationStartTime;
        // %tT prints a millisecond timestamp as a time of day, HH:MM:SS, in the default time zone.
        sb.append("Start time: ").append(
                String.format("%tT\n", operationStartTime));
        sb.append("End time: ").append(
                String.format("%tT\n", operationEndTime));
        // `elapsed` is a duration in milliseconds: 90000 becomes 00:01:30.
        sb.append("Elapsed time: ").append(
                String.format("%02d:%02d:%02d\n", elapsed / 3600000,
                        (elapsed / 60000) % 60, (elapsed / 1000) % 60));
        for(int i=0; i< stats.length; i++) {
            if(stats[i]!=null) {
                sb.append(DBconstans.ContentType.values()[i].toString() + ": \n");
                sb.append(stats[i].toString());
            }
        }
        return sb.toString();
    }

    public Class getElementClass(){
        return elemetClass;
    }

    public String getHeadLine() {
        return headLine;
    }

    public int length() {
        return stats.length;
    }

    public void alignProgresses(boolean leftOver, boolean sizeSensitivity){
        for(int i=0; i<stats.length; i++){
            // With sizeSensitivity, only the four file-type slots are aligned; without it, every
            // non-null slot is.
            if(!sizeSensitivity || (
                    i ==DBconstans.ContentType.File.ordinal() ||
                    i ==DBconstans.ContentType.Image_File.ordinal() ||
                    i ==DBconstans.ContentType.Video_File.ordinal() ||
                    i ==DBconstans.ContentType.Audio_File.ordinal())){
                if(stats[i]!=null)
                    stats[i].alignProgress(leftOver);
            }
        }
    }


    public long getTotalByteCount(){
        long result = 0;
        for(T stat : stats){
            if(stat!=null && stat instanceof TransferStat)
                result+=((TransferStat)stat).getTotalByteCount();
        }
        return result;
    }

    /**
     * Sums progress byte counts, not item counts, across the transfer slots.
     */
    public long getProgressTotalItemCount(){
        long result = 0;
        for(T stat : stats){
            if(stat!=null && stat instanceof TransferStat)
                result+=((TransferStat)stat).getProgressByteCount();
        }
        return result;
    }

    public int getSuccessfulTotalItemCount() {
        int result = 0;
        for(T stat : stats){
            if(stat!=null && stat instanceof TransferStat)
                result+=((TransferStat)stat).successfulItemCount;
        }
        return result;
    }

    public int getFailedTotalItemCount() {
        int result = 0;
        for(T stat : stats){
            if(stat!=null && stat instanceof TransferStat)
                result+=((TransferStat)stat).failedItemCount;
        }
        return result;
    }


    /**
     * Each item counts once in its own type's slot, except a File item, which counts only through
     * the File bit test below. Items of any type sharing a bit with File also count in the File
     * slot, so File acts as an aggregate. An item whose slot is null, or that otherwise throws, is
     * logged and skipped.
     */
    public void addTotalStats(VItemCollection vItemList) {
        for (VItem vitem : vItemList) {
            try {

                if(vitem.getContentType()!= DBconstans.ContentType.File )
                stats[vitem.getContentType().ordinal()].addTotalProgressCount(1);
                if((vitem.getContentType().bitWise & DBconstans.ContentType.File.bitWise)!=0)
                    stats[DBconstans.ContentType.File.ordinal()].addTotalProgressCount(1);
            } catch (Exception e) {
                BackupLog.log(Level.WARNING, vitem.getContentType().toString(), e);
            }
        }
    }
}
