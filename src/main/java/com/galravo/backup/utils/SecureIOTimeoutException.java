package com.galravo.backup.utils;

import java.io.IOException;

/**
 * Thrown by SecureIO when a read or write does not finish within its timeout.
 */
public class SecureIOTimeoutException extends IOException {

    public SecureIOTimeoutException(String msg) {
        super(msg);
    }
}
