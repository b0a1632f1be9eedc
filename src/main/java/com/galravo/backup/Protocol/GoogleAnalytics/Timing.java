/*
 * Timing event holding a category, a long value, a name and a label, typed EVENT_TYPE_TIMING.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

public class Timing implements IEvent {

    private final String mCategory;
    /**
     * Primitive long, unlike Event's boxed value, so a timing always carries a number and cannot
     * be null.
     */
    private final long mValue;
    private final String mName;
    private final String mLabel;

    public Timing(String category, long value, String name, String label) {
        mCategory = category;
        mValue = value;
        mName = name;
        mLabel = label;
    }

    public String getCategory() {
        return mCategory;
    }

    public long getValue() {
        return mValue;
    }

    public String getName() {
        return mName;
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public String toString() {
        return "Timing{" +
                "mCategory='" + mCategory + '\'' +
                ", mValue=" + mValue +
                ", mName='" + mName + '\'' +
                ", mLabel='" + mLabel + '\'' +
                '}';
    }

    @Override
    public int getEventType() {
        return EVENT_TYPE_TIMING;
    }
}
