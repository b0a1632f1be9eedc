/*
 * Declares five constants with no fields or methods; their ordinals follow declaration order.
 */
package com.galravo.backup.network;

public enum ServerNotificationType {
    CRITICAL_ERROR,
    TEMPORARY_ERROR,
    ITEM_ALREADY_EXIST,
    SESSION_TIMEOUT,
    INVALID_ITEM
}
