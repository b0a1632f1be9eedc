/*
 * Keeps a total and a progress item count, with the total never below the progress. Each setter
 * raises the total to match, and alignProgress collapses both to one value. Subclasses supply
 * their own processed and total counts.
 */
package com.galravo.backup.AppData.Statistics;

public abstract class AbstractStat
{
    protected volatile int totalItemsCount = 0;
    protected volatile int progressItemCount = 0;

    public void setTotalItemsCount(int totalItemsCount) {
        this.totalItemsCount = totalItemsCount;
        // With progress 5, setting the total to 3 stores 5.
        if (this.totalItemsCount < progressItemCount)
            this.totalItemsCount = progressItemCount;
    }

    public void addTotalProgressCount(int count) {
        setTotalItemsCount(this.totalItemsCount + count);
    }

    public void setProgressItemCount(int progressItemCount) {
        this.progressItemCount = progressItemCount;
        if (this.totalItemsCount < progressItemCount)
            this.totalItemsCount = progressItemCount;
    }

    public void addProgressItemCount(int count) {
        setProgressItemCount(this.progressItemCount + count);
    }

    public int getTotalItemsCount() {
        return totalItemsCount;
    }

    public int getProgressItemCount() {
        return progressItemCount;
    }

    public void resetProgresses() {
        totalItemsCount = 0;
        progressItemCount = 0;
    }

    public void alignProgress(boolean leftOver)
    {
        // With progress 4 and total 10, leftOver true sets both to 4, and false sets both to 10.
        progressItemCount = totalItemsCount = leftOver ? Math.min(progressItemCount, totalItemsCount) : Math.max(progressItemCount, totalItemsCount);
    }

    public abstract int getProcessedItemsCount();
    public abstract int getItemsTotalCount();
    public abstract  String toString();
}
