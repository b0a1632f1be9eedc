/*
 * Common contract for record parts: parse reads a string range, getTokens and setTokens expose the
 * parts, and cloneDummy yields an empty instance.
 */
package com.galravo.backup.AppData.Vitems;

public interface IToken extends ISBuilderFill {

    boolean parse(String str, int start, int end) throws VItemException;
    boolean isValid();
    String toString();
    IToken cloneDummy();
    long getHash();
    Object[] getTokens();
    boolean setTokens(Object[] Tokens);

    /**
     * The sub-interfaces narrow cloneDummy so callers get a field, attribute or value back without
     * casting.
     */
    public interface IField extends IToken {
        boolean equals(IField field);
        IField cloneDummy();
    }

    public interface IAttribute extends IToken {
        IAttribute cloneDummy();
    }

    public interface IValue extends IToken {
        IValue cloneDummy();
    }
}
