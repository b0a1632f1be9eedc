/*
 * Base for tokens that cache their size: countByteSize serializes the token once and stores the
 * length that getVItemByteCount returns.
 */
package com.galravo.backup.AppData.Vitems;

public abstract class ExtendedToken implements IToken {
    protected long mTokenSize = 0;

    protected void countByteSize() {
        mTokenSize = this.appendToStringBuilder(new StringBuilder()).length();
    }

    @Override
    public long getVItemByteCount() {
        return mTokenSize;
    }
}
