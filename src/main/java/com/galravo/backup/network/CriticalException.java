package com.galravo.backup.network;

/**
 * Checked exception, so callers must catch or declare it. Each constructor passes its arguments
 * unchanged to Exception.
 */
public class CriticalException extends Exception {

    /**
     * Creates a new instance of <code>CriticalException</code> without detail message.
     */
    public CriticalException() {
    }


    /**
     * Constructs an instance of <code>CriticalException</code> with the specified detail message.
     *
     * @param msg the detail message.
     */
    public CriticalException(String msg) {
        super(msg);
    }

    public CriticalException(String msg, Throwable e) {
        super(msg, e);
    }

    public CriticalException(Throwable e) {
        super(e);
    }


}
