/*
 * Callbacks a register implementation uses to report a token on success or the exception on
 * failure.
 */
package com.galravo.backup.Protocol.FirebaseCloudMessage;

public interface FirebaseTaskListener {
    void onSuccess(String token);
    void onFailed(Exception iOException);
}
