/*
 * Adds a subtype code that tells a transaction from an item.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

public interface IPaymentEvent extends IEvent {
    int PAYMENT_EVENT_TYPE_TRANSACTION = 0;
    int PAYMENT_EVENT_TYPE_ITEM = 1;

    int getPaymentEventType();
}
