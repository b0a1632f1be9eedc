/*
 * Attribute token with BaseToken's encoded storage and parsing; cloneDummy returns an empty
 * BaseAttribute.
 */
package com.galravo.backup.AppData.Vitems;

public class BaseAttribute extends BaseToken implements IToken.IAttribute {
    public BaseAttribute() {}
    public BaseAttribute(String attribute) {
        super(attribute);
    }
    @Override
    public IAttribute cloneDummy() {
        return new BaseAttribute();
    }
}
