// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.api.attribute;

/**
 * Stand-in for the MCE SDK's attribute: a named, typed value sent with registrations and events.
 */
public abstract class Attribute {
    private final String name;
    private final String type;
    private final Object value;

    protected Attribute(String name, String type, Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
