/*
 * Value token on BaseToken; its byte count is the length of the decoded value, or 0 when getToken
 * returns null.
 */
package com.galravo.backup.AppData.Vitems;

public class BaseValue extends BaseToken implements IToken.IValue {
    public BaseValue() {}
    public BaseValue(String value) {
        super(value);
    }
    @Override
    public IValue cloneDummy() {
        return new BaseValue();
    }

    @Override
    public long getVItemByteCount() {
        return getToken() == null ? 0 : getToken().length();
    }
}
