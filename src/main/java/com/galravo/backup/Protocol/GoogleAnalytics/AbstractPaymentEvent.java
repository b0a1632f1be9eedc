/*
 * Base for payment analytics events. It holds the transaction ID and currency code, which are set
 * once in the constructor, and fixes the event type to EVENT_TYPE_PAYMENT. Subclasses add their
 * own fields and supply getPaymentEventType.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

public abstract class AbstractPaymentEvent implements IPaymentEvent {

    private final String mTransactionID;
    private final String mCurrencyCode;

    protected AbstractPaymentEvent(String transactionID, String currencyCode) {
        mTransactionID = transactionID;
        mCurrencyCode = currencyCode;
    }

    public String getTransactionID() {
        return mTransactionID;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    @Override
    public String toString() {
        return "AbstractPaymentEvent{" +
                "mTransactionID='" + mTransactionID + '\'' +
                ", mCurrencyCode='" + mCurrencyCode + '\'' +
                '}';
    }

    @Override
    public int getEventType() {
        return EVENT_TYPE_PAYMENT;
    }
}
