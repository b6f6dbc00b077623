package com.jalrilin.infinity.storage;

/**
 * This exception represents a condition when the storage service was unable to
 * locate a requested entity.
 * 
 */
public class StorageEntityNotFoundException extends Exception
{

    /**
     * Fixed serialization version; change it only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

}
