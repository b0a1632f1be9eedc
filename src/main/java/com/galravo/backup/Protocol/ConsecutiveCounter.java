/*
 * Counts a run of consecutive outcomes of one kind. The Fails type counts failures and resets on
 * success, and Successes does the reverse. With a maximum of 3, isLimitExceeded turns true after
 * three counted outcomes in a row.
 */
package com.galravo.backup.Protocol;

public class ConsecutiveCounter {
    public enum CounterType {
        Fails,
        Successes
    }

    private final CounterType counterType;
    private final int MAX_CONSECUTIVE;
    protected int counter = 0;

    public ConsecutiveCounter(CounterType counterType, int maxConsecutive) {
        this.counterType = counterType;
        MAX_CONSECUTIVE = maxConsecutive;
    }

    public void succeeded() {
        counter = (counterType == CounterType.Fails) ? 0 : counter + 1;
    }

    public void failed() {
        counter = (counterType == CounterType.Fails) ? counter + 1 : 0;
    }

    public boolean isLimitExceeded() {
        return counter >= MAX_CONSECUTIVE;
    }

    public int getCount() {
        return counter;
    }
}
