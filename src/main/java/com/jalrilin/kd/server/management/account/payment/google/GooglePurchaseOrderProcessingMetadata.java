package com.jalrilin.kd.server.management.account.payment.google;

import com.jalrilin.kd.server.management.account.payment.PurchaseOrderMetadata;

/**
 * Google specific metadata included with purchase processings.
 */
public class GooglePurchaseOrderProcessingMetadata implements PurchaseOrderMetadata {

    /**
     * Changing this value stops instances serialized under the old value from being read back.
     */
    private static final long serialVersionUID = 1L;

    //----------//
    //  FIELDS  //
    //----------//

    // Purchase token as per Google's Play Billing API.
    private String purchaseToken;

    // Order id as per Google's Play Billing API.
    private String orderId;

    // Item price currency.
    private String priceCurrency;

    // Item price.
    private long priceMicros;

    //----------------//
    //  Constructors  //
    //----------------//

    protected GooglePurchaseOrderProcessingMetadata() {}

    /**
     * Create metadata.
     * 
     * @param purchaseToken Purchase token.
     * @param orderId       Google Play order id.
     * @param priceCurrency ISO currency code.
     * @param priceMicros   Price in 1/1000000 units.
     */
    public GooglePurchaseOrderProcessingMetadata(String purchaseToken, String orderId, String priceCurrency, long priceMicros) {
        // No validation happens here, so a null token or order id is stored as it is.
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.priceCurrency = priceCurrency;
        // Micros avoid fractions: 0.99 is 990000, and a long holds far larger prices without
        // overflow.
        this.priceMicros = priceMicros;
    }

    //--------------//
    //  Properties  //
    //--------------//

    /**
     * @return The purchase token to retrieve the Google Play Billing API purchase.
     */
    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * @return Order id as per Google's Play Billing API.
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * @return ISO currency code.
     */
    public String getPriceCurrency() {
        return priceCurrency;
    }

    /**
     * @return The price in 1/1000000 units.
     */
    public long getPriceMicros() {
        return priceMicros;
    }
}
