package com.jalrilin.kd.asset;

import com.jalrilin.infinity.transfer.Transferable;

/**
 * Any object that can be provided as a KD asset must implement this
 * interface
 * 
 *
 */
public interface Asset extends Transferable {

    /**
     * Returns the unique ID of this asset
     * 
     * @return The unique ID of this asset
     */
    public String getId();
}
