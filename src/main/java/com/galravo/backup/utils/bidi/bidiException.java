package com.galravo.backup.utils.bidi;

/**
 * Exception thrown on BIDI library errors.<br>Member detailMessage should always be defined.<br>String messages may be used for defining in more details the application specific error.
 */
@SuppressWarnings("serial")
public class bidiException extends Exception {

    /**
     * Default Exception.<br>Sets internal Exception by setting bidiException.detailMessage='Internal exception'
     */
    public bidiException() {
        super("Internal exception");
    }

    /**
     * Override Default Exception.<br>Sets internal Exception by setting bidiException.detailMessage='String detailed Message'
     */
    public bidiException(String detailedMessage) {
        // The message is stored unchanged, so a null argument leaves the detail message null,
        // unlike the no-argument constructor.
        super(detailedMessage);
    }
}
