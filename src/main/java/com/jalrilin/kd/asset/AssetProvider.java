package com.jalrilin.kd.asset;

import java.util.List;

/**
 * Provides access to KD assets
 * 
 *
 */
public interface AssetProvider {

    /**
     * Gets the specified asset
     * 
     * @param clazz Type of the asset
     * @param id Unique ID of the asset
     * @return The asset
     * @throws NoSuchAssetException Thrown if the asset cannot be provided
     */
    public <T extends Asset> T get(Class<T> clazz,String id) throws NoSuchAssetException,Exception;

    /**
     * Gets all assets of the specified type
     * 
     * @param clazz Type of the asset
     * @return A list of all of the specified assets
     * @throws NoSuchAssetException Thrown if the assets cannot be provided
     */
    public <T extends Asset> List<T> getAll(Class<T> clazz) throws NoSuchAssetException,Exception;
    
    /**
     * Gets a list of all available asset IDs of the specified type
     * 
     * @param clazz Type of the asset
     * @return A list of all available asset IDs
     */
    public <T extends Asset> List<String> list(Class<T> clazz) throws Exception;
}
