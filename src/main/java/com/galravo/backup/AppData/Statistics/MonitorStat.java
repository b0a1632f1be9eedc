/*
 * Counts detected changes per action. Unchanged items add to the total but not to the processed
 * count.
 */
package com.galravo.backup.AppData.Statistics;

public class MonitorStat extends AbstractStat
{
    public volatile int insertCounter = 0;
    public volatile int updateCounter = 0;
    public volatile int deleteCounter = 0;
    public volatile int unchangedCounter = 0;

    @Override
    public String toString() {

        return
                "  for insertion: " + insertCounter + "\n" +
                "  for update:    " + updateCounter + "\n" +
                "  for delete:    " + deleteCounter + "\n" +
                "  total:         " + getItemsTotalCount() + "\n";
    }

    @Override
    public int getItemsTotalCount() {
        // With 2 inserts, 1 update, 0 deletes and 5 unchanged, the total is 8 and the processed
        // count is 3.
        return insertCounter + updateCounter + deleteCounter + unchangedCounter;
    }

    @Override
    public int getProcessedItemsCount() {
        return insertCounter + updateCounter + deleteCounter;
    }
}
