package com.jalrilin.kd.server.management.account.payment.apple;

import com.jalrilin.kd.server.management.account.payment.PurchaseOrderMetadata;

/**
 * Apple specific metadata included with purchase processings.
 */
public class ApplePurchaseOrderProcessingMetadata implements PurchaseOrderMetadata {

    /**
     * Changing this value stops instances serialized under the old value from being read back.
     */
    private static final long serialVersionUID = 1L;

    //----------//
    //  FIELDS  //
    //----------//

    // Apple transaction identifier.
    private String appleTransactionIdentifier;

    // Item identifier.
    private String itemId;

    // Item price currency.
    private String priceCurrency;

    // Item price.
    private double price;

    // Encoded receipt data.
    private String receiptData;

    //----------------//
    //  Constructors  //
    //----------------//

    protected ApplePurchaseOrderProcessingMetadata() {}

    /**
     * Create metadata.
     * 
     * @param appleTransactionIdentifier Apple transaction identifier.
     * @param itemId                     Item identifier.
     * @param priceCurrency              ISO currency code.
     * @param price                      The price paid.
     * @param receiptData                The encoded receipt data.
     */
    public ApplePurchaseOrderProcessingMetadata(String appleTransactionIdentifier, String itemId, String priceCurrency, double price, String receiptData) {
        // No field is checked for null or empty, so callers must supply the values they later rely
        // on.
        this.appleTransactionIdentifier = appleTransactionIdentifier;
        this.itemId = itemId;
        this.priceCurrency = priceCurrency;
        // Price is a plain amount, unlike the Google metadata, which uses micros. For example,
        // 1.99 here is 1990000 there.
        this.price = price;
        this.receiptData = receiptData;
    }

    //--------------//
    //  Properties  //
    //--------------//

    /**
     * @return Apple transaction identifier.
     */
    public String getAppleTransactionIdentifier() {
        return appleTransactionIdentifier;
    }

    /**
     * @return Item identifier.
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * @return ISO currency code.
     */
    public String getPriceCurrency() {
        return priceCurrency;
    }

    /**
     * @return The price paid.
     */
    public double getPrice() {
        return price;
    }

    /**
     * @return The encoded receipt data.
     */
    public String getReceiptData() {
        return receiptData;
    }
}
