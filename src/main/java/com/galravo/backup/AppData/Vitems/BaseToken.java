/*
 * Holds one string token of a record in encoded form. setToken and the String constructor pass
 * text through VItem.encodeValue, and getToken and getTokens decode it. toString and
 * appendToStringBuilder emit the stored form unchanged.
 */
package com.galravo.backup.AppData.Vitems;

public class BaseToken implements IToken {

    private String token;
    public BaseToken() {}
    public BaseToken(String token) {
        if (token == null) {
            throw new NullPointerException("the \"token\" received null pointer reference");
        }
        setToken(token);
    }

    @Override
    public boolean parse(String str, int start, int end) throws IndexOutOfBoundsException, NumberFormatException {
        token = str.substring(start, end);
        if (token.trim().equals(""))
            return false;
        return true;
    }

    public String getToken() {
        return VItem.decodeValue(token);
    }

    public void setToken(String token) {
        this.token = VItem.encodeValue(token);
    }

    @Override
    public String toString() {
        return this.token;
    }

    @Override
    public StringBuilder appendToStringBuilder(StringBuilder builder) {
        return builder.append(this.toString());
    }

    @Override
    public boolean isValid() {

        return token != null;
    }

    @Override
    public IToken cloneDummy() {
        return new BaseToken();
    }

    @Override
    public long getHash() {
        return token.hashCode();
    }

    @Override
    public Object[] getTokens() {

        return new String[]{getToken()};
    }

    @Override
    public boolean setTokens(Object[] tokens) {
        try {
            this.token = VItem.encodeValue((String)tokens[0]);
            return true;
        }
        catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public long getVItemByteCount() {
        long bc = 0;
        for (Object o : getTokens()) bc += (o == null ? 0 : o.toString().length());
        return bc;
    }
}
