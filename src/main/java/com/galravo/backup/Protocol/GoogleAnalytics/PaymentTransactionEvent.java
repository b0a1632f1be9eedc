/*
 * Payment event for a whole transaction. It adds affiliation, revenue, tax and shipping to the
 * inherited ID and currency. Its payment subtype is PAYMENT_EVENT_TYPE_TRANSACTION.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

public class PaymentTransactionEvent extends AbstractPaymentEvent {

    private final String mAffiliation;
    /**
     * Filled by autoboxing the primitive constructor arguments, so these getters never return
     * null.
     */
    private final Double mRevenue;
    private final Double mTax;
    private final Double mShipping;

    /**
     * Currency code comes last here, but second in PaymentTransactionItem's constructor; swapping
     * them compiles silently because both are Strings.
     */
    public PaymentTransactionEvent(String transactionID,
                                   String affiliation,
                                   double revenue,
                                   double tax,
                                   double shipping,
                                   String currencyCode) {
        super(transactionID, currencyCode);
        mAffiliation = affiliation;
        mRevenue = revenue;
        mTax = tax;
        mShipping = shipping;
    }

    public String getAffiliation() {
        return mAffiliation;
    }

    public Double getRevenue() {
        return mRevenue;
    }

    public Double getTax() {
        return mTax;
    }

    public Double getShipping() {
        return mShipping;
    }

    /**
     * Nests the base output, for example PaymentTransactionEvent{AbstractPaymentEvent{...}
     * mAffiliation='x', mRevenue=9.5, ...}.
     */
    @Override
    public String toString() {
        return "PaymentTransactionEvent{" +
                super.toString() +
                " mAffiliation='" + mAffiliation + '\'' +
                ", mRevenue=" + mRevenue +
                ", mTax=" + mTax +
                ", mShipping=" + mShipping +
                '}';
    }

    @Override
    public int getPaymentEventType() {
        return PAYMENT_EVENT_TYPE_TRANSACTION;
    }
}
