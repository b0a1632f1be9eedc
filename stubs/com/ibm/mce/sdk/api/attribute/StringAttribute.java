// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.api.attribute;

/**
 * Stand-in for the MCE SDK's string attribute.
 */
public class StringAttribute extends Attribute {

    public StringAttribute(String name, String value) {
        super(name, "string", value);
    }
}
