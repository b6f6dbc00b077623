package com.jalrilin.infinity.storage;

/**
 * This exception represents a case when the storage service was immediately shut
 * down while data was accessed.
 * 
 */
public class StorageServiceShutdownException extends Exception
{

    /**
     * Fixed serialization version; change it only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

}
