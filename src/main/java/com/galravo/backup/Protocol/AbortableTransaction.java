/*
 * Contract for cancelling a running transaction, implemented by AbstractTransaction.
 */
package com.galravo.backup.Protocol;

public interface AbortableTransaction {
    void abort();
}
