package com.jalrilin.kd.server.management.account.payment.google;

import com.jalrilin.kd.server.management.account.payment.PurchaseOrderMetadata;

/**
 * Google specific metadata included with purchase initiations.
 */
public class GooglePurchaseOrderInitiationMetadata implements PurchaseOrderMetadata {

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

    protected GooglePurchaseOrderInitiationMetadata() {}

    /**
     * Create metadata.
     * 
     * @param purchaseToken The purchase token to retrieve the Google Play Billing API purchase.
     * @param orderId       The Google Play order id.
     * @param priceCurrency ISO currency code.
     * @param priceMicros   The price in 1/1000000 units.
     */
    public GooglePurchaseOrderInitiationMetadata(String purchaseToken, String orderId, String priceCurrency, long priceMicros) {
        // Values are stored as given. Nothing checks that the currency fits the micros or that the
        // token is present.
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.priceCurrency = priceCurrency;
        // Price is a whole number of micros, so 1.99 in the given currency is 1990000. Divide by
        // 1000000 to get the amount.
        this.priceMicros = priceMicros;
    }

    //--------------//
    //  Properties  //
    //--------------//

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
}
