/*
 * Immutable custom analytics event carrying category, action, label, an optional value and a
 * dynamic-label flag, typed EVENT_TYPE_CUSTOM_EVENT.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

public class Event implements IEvent {

    private final String category;
    private final String action;
    private final String label;
    /**
     * Boxed Long, so null is accepted and returned unchanged by getValue.
     */
    private final Long value;
    /**
     * Read through isLabelDynamic; it is left out of toString.
     */
    private final boolean mLabelIsDynamic;

    /**
     * Delegates to the full constructor with labelIsDynamic set to false.
     */
    public Event(String category, String action, String label, Long value) {
        this(category, action, label, value, false);
    }

    public Event(String category, String action, String label, Long value, boolean labelIsDynamic) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
        mLabelIsDynamic = labelIsDynamic;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public Long getValue() {
        return value;
    }

    public boolean isLabelDynamic() {
        return mLabelIsDynamic;
    }

    @Override
    public String toString() {
        return "Event{" +
                "category='" + category + '\'' +
                ", action='" + action + '\'' +
                ", label='" + label + '\'' +
                ", value=" + value +
                '}';
    }

    @Override
    public int getEventType() {
        return EVENT_TYPE_CUSTOM_EVENT;
    }
}
