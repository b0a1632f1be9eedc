package com.galravo.backup.network;

/**
 * Has the same simple name as java.util.concurrent.TimeoutException, so imports must select this
 * package's class.
 */
public class TimeoutException extends Exception {

    /**
     * Constructs an <code>TimeoutException</code> with no specified detail message.
     */
    public TimeoutException() {
    }

    /**
     * Constructs an <code>TimeoutException</code> and sets the detail message to the given value.
     *
     * @param msg the message to be set as the detail message.
     */
    public TimeoutException(String msg) {
        super(msg);
    }

    public TimeoutException(String msg, Throwable e) {
        super(msg, e);
    }

    public TimeoutException(Throwable e) {
        super(e);
    }

}
