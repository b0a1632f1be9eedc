/*
 * Field-and-value event typed EVENT_TYPE_SIMPLE_EVENT; both strings are stored exactly as given.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

public class SimpleEvent implements IEvent {

    private final String mField;
    private final String mValue;

    public SimpleEvent(String field, String value) {
        mField = field;
        mValue = value;
    }

    public String getField() {
        return mField;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return "SimpleEvent{" +
                "mField='" + mField + '\'' +
                ", mValue='" + mValue + '\'' +
                '}';
    }

    @Override
    public int getEventType() {
        return EVENT_TYPE_SIMPLE_EVENT;
    }
}
