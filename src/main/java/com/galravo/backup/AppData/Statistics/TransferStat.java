/*
 * Extends the item counters with byte counters and with success, failure and limit-exceeded
 * tallies for transfers.
 */
package com.galravo.backup.AppData.Statistics;

public class TransferStat extends AbstractStat
{
    private volatile long totalByteCount = 0;
    private volatile long progressByteCount = 0;
    private volatile long itemByteCount = 0;

    public volatile int successfulItemCount = 0;
    public volatile int failedItemCount = 0;
    public volatile int limitExceededItemCount = 0;

    /**
     * Only successes count as processed, and the total adds failures: 7 successful, 2 failed and 1
     * limit-exceeded give a total of 9.
     */
    public int getProcessedItemsCount(){
        return successfulItemCount;
    }

    public int getItemsTotalCount(){
        return successfulItemCount+failedItemCount;
    }

    @Override
    public String toString() {

        return
             " success: " + successfulItemCount + "\n" +
             " failed:  " + failedItemCount + "\n" +
             " limitExceeded: " + limitExceededItemCount + "\n" +
             " total: " + getItemsTotalCount() + "\n";

    }


    /**
     * The accumulated total byte count is kept; only the per-item and progress counts go back to
     * 0.
     */
    public void resetByteCounts(){
        progressByteCount=0;
        itemByteCount =0;
    }


    /**
     * Records the current item's size and adds it to the running total, so items of 100 and 250
     * bytes leave a total of 350.
     */
    public void setItemByteCount(long newByteCount)    {
        this.itemByteCount = newByteCount;
        totalByteCount += newByteCount;
    }

    public void setProgressByteCount(long newByteCount)    {
        this.progressByteCount = newByteCount;
    }

    public void addProgressByteCount(long newByteCount)    {
        this.progressByteCount += newByteCount;
    }

    public long getProgressByteCount() {
        return progressByteCount;
    }

    public long getItemByteCount() {
        return itemByteCount;
    }

    public long getTotalByteCount() {
        return totalByteCount;
    }
}
