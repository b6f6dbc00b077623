package com.jalrilin.kd.asset;

/**
 * Any asset that can be unlocked.
 * 
 *
 */
public interface UnlockableAsset extends Asset{
    
    /**
     * Returns the cost of this asset to unlock.
     * 
     * @return The cost of this asset to unlock.
     */
    public int getCostToUnlock();
}
