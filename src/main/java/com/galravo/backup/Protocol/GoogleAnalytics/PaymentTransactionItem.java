/*
 * Payment event for one line item of a transaction. It adds name, SKU, category, price and
 * quantity to the inherited ID and currency. Its payment subtype is PAYMENT_EVENT_TYPE_ITEM.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

public class PaymentTransactionItem extends AbstractPaymentEvent {

    private final String mName;
    private final String mSKU;
    private final String mCategory;
    /**
     * Price and quantity are boxed from primitive arguments, so neither getter returns null.
     */
    private final Double mPrice;
    private final Long mQuantity;

    /**
     * Currency code is the second argument here but the last in PaymentTransactionEvent; the
     * String parameters can be swapped without a compile error.
     */
    public PaymentTransactionItem(String transactionID,
                                  String currencyCode,
                                  String name,
                                  String SKU,
                                  String category,
                                  double price,
                                  long quantity) {
        super(transactionID, currencyCode);
        mName = name;
        mSKU = SKU;
        mCategory = category;
        mPrice = price;
        mQuantity = quantity;
    }

    public String getName() {
        return mName;
    }

    public String getSKU() {
        return mSKU;
    }

    public String getCategory() {
        return mCategory;
    }

    public Double getPrice() {
        return mPrice;
    }

    public Long getQuantity() {
        return mQuantity;
    }

    /**
     * With price 4.99 and quantity 2, the output ends "..., mPrice=4.99, mQuantity=2}" after the
     * nested base text.
     */
    @Override
    public String toString() {
        return "PaymentTransactionItem{" +
                super.toString() +
                " mName='" + mName + '\'' +
                ", mSKU='" + mSKU + '\'' +
                ", mCategory='" + mCategory + '\'' +
                ", mPrice=" + mPrice +
                ", mQuantity=" + mQuantity +
                '}';
    }

    @Override
    public int getPaymentEventType() {
        return PAYMENT_EVENT_TYPE_ITEM;
    }
}
