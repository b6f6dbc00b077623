package com.jalrilin.kd.server.management.account.payment.steam;

import com.jalrilin.kd.server.management.account.payment.PurchaseOrderMetadata;

/**
 * Steam specific metadata included with purchase processing.
 */
public class SteamPurchaseOrderProcessingMetadata implements PurchaseOrderMetadata {

    private static final long serialVersionUID = 1L;

    //----------//
    //  FIELDS  //
    //----------//

    // The id of the steam app on which the item was purchased.
    private String appId;

    //----------------//
    //  Constructors  //
    //----------------//

    protected SteamPurchaseOrderProcessingMetadata() {}

    /**
     * Creates metadata with the id of the steam app on which the item was purchased.
     *
     * @param appId The id of the steam app on which the item was purchased.
     */
    public SteamPurchaseOrderProcessingMetadata(String appId) {
        // This app id is separate from the one in SteamPurchaseOrderOptions, and nothing here ties
        // the two together.
        this.appId = appId;
    }

    //--------------//
    //  Properties  //
    //--------------//

    /**
     * @return The id of the steam app on which the item was purchased.
     */
    public String getAppId() {
        // Null when built through the no-arg constructor.
        return appId;
    }
}
