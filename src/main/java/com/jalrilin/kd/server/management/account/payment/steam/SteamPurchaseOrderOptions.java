package com.jalrilin.kd.server.management.account.payment.steam;

import com.jalrilin.kd.server.management.account.payment.PurchaseOrderOptions;

import java.util.HashMap;

/**
 * Steam specific options used with purchases.
 */
public class SteamPurchaseOrderOptions implements PurchaseOrderOptions {

    private static final long serialVersionUID = 1L;

    //----------//
    //  FIELDS  //
    //----------//

    // The id of the app to retrieve pricing for.
    private String appId;

    // Map of item IDs to costs.
    private HashMap<String, String> itemCosts;

    //----------------//
    //  Constructors  //
    //----------------//

    protected SteamPurchaseOrderOptions() {}

    /**
     * Creates options.
     * 
     * @param appId     The id of the app to retrieve pricing for.
     * @param itemCosts The map of item IDs to costs.
     */
    public SteamPurchaseOrderOptions(String appId, HashMap<String, String> itemCosts) {
        this.appId = appId;
        // The map is kept by reference, not copied, so later changes by the caller show through
        // getItemCosts and the reverse.
        this.itemCosts = itemCosts;
    }

    //--------------//
    //  Properties  //
    //--------------//

    /**
     * @return The id of the app to retrieve pricing for.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * @return Map of item IDs to costs.
     */
    public HashMap<String, String> getItemCosts() {
        // Costs are strings, not numbers, so any parsing is left to the reader of this map.
        return itemCosts;
    }
}
