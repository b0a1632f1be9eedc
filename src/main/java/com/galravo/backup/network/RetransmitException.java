package com.galravo.backup.network;

/**
 * Checked exception, so callers must catch or declare it. Each constructor passes its arguments
 * unchanged to Exception.
 */
public class RetransmitException extends Exception {

    /**
     * Creates a new instance of <code>RetransmitException</code> without detail message.
     */
    public RetransmitException() {
    }


    /**
     * Constructs an instance of <code>RetransmitException</code> with the specified detail message.
     *
     * @param msg the detail message.
     */
    public RetransmitException(String msg) {
        super(msg);
    }

    public RetransmitException(String msg, Throwable e) {
        super(msg, e);
    }

    public RetransmitException(Throwable e) {
        super(e);
    }
}
