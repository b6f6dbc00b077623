package com.jalrilin.kd.asset;

/**
 * Thrown when an asset fails to be loaded
 * 
 *
 */
public class NoSuchAssetException extends Exception{

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new NoSuchAsset exception.
     * 
     * @param message Message of the NoSuchAsset exception
     */
    public NoSuchAssetException(String message){
        // Only the message is passed on; no cause is attached to this exception.
        super(message);
    }
}
