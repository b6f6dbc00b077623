package com.jalrilin.kd.server.management.account.payment.apple;

import com.jalrilin.kd.server.management.account.payment.PurchaseOrderMetadata;

/**
 * Apple specific metadata included with purchase initiations.
 */
public class ApplePurchaseOrderInitiationMetadata implements PurchaseOrderMetadata {

    private static final long serialVersionUID = 1L;

    //----------//
    //  FIELDS  //
    //----------//

    // Transaction identifier as per Apple's StoreKit.
    private String appleTransactionIdentifier;

    //----------------//
    //  Constructors  //
    //----------------//

    protected ApplePurchaseOrderInitiationMetadata() {}

    /**
     * Create metadata.
     * 
     * @param appleTransactionIdentifier The transaction identifier to retrieve the Apple StoreKit transaction.
     */
    public ApplePurchaseOrderInitiationMetadata(String appleTransactionIdentifier) {
        this.appleTransactionIdentifier = appleTransactionIdentifier;
    }

    //--------------//
    //  Properties  //
    //--------------//

    /**
     * @return The transaction identifier to retrieve the Apple StoreKit transaction.
     */
    public String getAppleTransactionIdentifier() {
        return appleTransactionIdentifier;
    }
}
