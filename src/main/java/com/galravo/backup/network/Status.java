/*
 * Declares three outcome constants with no fields or methods, ordered FAILURE first.
 */
package com.galravo.backup.network;

public enum Status {
    FAILURE,
    SUCCESS,
    SUCCESS_NOTIFICATION
}
