package com.jalrilin.kd.server.management.account.payment.steam;

import com.jalrilin.kd.server.management.account.payment.PurchaseOrderMetadata;

/**
 * Steam specific metadata included with purchase initiations.
 */
public class SteamPurchaseOrderInitiationMetadata implements PurchaseOrderMetadata {

    /**
     * Changing this value stops instances serialized under the old value from being read back.
     */
    private static final long serialVersionUID = 1L;

    //----------//
    //  FIELDS  //
    //----------//

    // ISO language code
    private String languageCode;

    //----------------//
    //  Constructors  //
    //----------------//

    protected SteamPurchaseOrderInitiationMetadata() {}

    /**
     * Creates metadata with given ISO language code.
     * 
     * @param languageCode ISO language code of client.
     */
    public SteamPurchaseOrderInitiationMetadata(String languageCode) {
        // The code is stored unchecked. The no-arg constructor leaves it null, so readers of
        // getLanguageCode must allow for null.
        this.languageCode = languageCode;
    }

    //--------------//
    //  Properties  //
    //--------------//

    /**
     * @return ISO language code of client.
     */
    public String getLanguageCode() {
        return languageCode;
    }
}
