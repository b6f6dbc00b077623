package com.jalrilin.infinity.storage;

import java.io.Serializable;
import java.util.List;

/**
 * This interface represents a storage service which can store and retrieve
 * objects.
 * 
 */
public interface StorageService<Location, Filter, T extends Serializable>
{

    /**
     * This method is used to update the entity by location.
     * 
     * @param location the location source
     * @param id the id of the entity
     * @param entity the new entity
     */
    public abstract void modify(Location location, String id, T entity)
        throws Exception;

    /**
     * This method is used to check if an entity exists in a specific location.
     * 
     * @param location the location source
     * @param id the id of the entity
     * @returns true if the entity exists
     */
    public abstract boolean exists(Location location, String id)
        throws Exception;

    /**
     * This method is used to delete an entity in a specific location source.
     * 
     * @param location the location source
     * @param id the id of the entity
     */
    public abstract void delete(Location location, String id)
        throws Exception;

    /**
     * This method is used to delete all entities in a location source.
     * 
     * @param location the location source
     */
    public abstract void delete(Location location)
        throws Exception;

    /**
     * Returns the count of entries in for a given location.
     * 
     * @param location the location source
     * @returns the count of entries in the location source
     */
    public abstract int countAll(Location location)
        throws Exception;

    /**
     * Returns the count of entries in the storage service which match the given
     * filter.
     * 
     * @param filter the filter configuration
     * @returns the count of entries returned by the filter
     */
    public abstract int countFiltered(Filter filter)
        throws Exception;

    /**
     * This method is used to obtain an entity by id and location.
     * 
     * @param location the location source
     * @param id the id of the entity
     * @returns the entity object stored in the storage service
     */
    public abstract T get(Location location, String id)
        throws StorageEntityNotFoundException, Exception;

    /**
     * This method is used to get all object ids beloning to a location source.
     * 
     * @param location the location source
     * @returns a list of all ids stored in the location source
     */
    public abstract List<String> getAllIds(Location location)
        throws Exception;

    /**
     * This method is used to get the filtered object ids belonging to an filter
     * configuration.
     * 
     * @param filter the filter configuration
     * @returns a list of all ids returned by the filter
     */
    public abstract List<String> getFilteredIds(Filter filter)
        throws Exception;

    /**
     * This method is used to orderly iterate over all object ids in a location
     * source.
     * 
     * @param location the location source
     * @param listener the iteration listener
     */
    public abstract void iterateAllIds(Location location, IterationListener<String> listener)
        throws Exception;

    /**
     * This method is used to orderly iterate over all objects in a location
     * source.
     * 
     * @param location the location source
     * @param listener the iteration listener
     */
    public abstract void iterateAll(Location location, IterationListener<T> listener)
        throws Exception;

    /**
     * This method is used to orderly iterate over all object ids returned by the
     * filter configuration.
     * 
     * @param filter the filter configuration
     * @param listener the iteration listener
     */
    public abstract void iterateFilteredIds(Filter filter, IterationListener<String> listener)
        throws Exception;

    /**
     * This method is used to orderly iterate over all objects returned by the
     * filter configuration.
     * 
     * @param filter the filter configuration
     * @param listener the iteration listener
     */
    public abstract void iterateFiltered(Filter filter, IterationListener<T> listener)
        throws Exception;

    /**
     * This method is used to get all objects belonging to a location source.
     * 
     * @param location the location source
     * @returns a list of all objects stored in the location source
     */
    public abstract List<T> getAll(Location location)
        throws Exception;

    /**
     * This method is used to get the filtered objects belonging to an filter
     * configuration.
     * 
     * @param filter the filter configuration
     * @returns a list of all objects returned by the filter
     */
    public abstract List<T> getFiltered(Filter filter)
        throws Exception;

    /**
     * This method is used to delete all of the content found by this filter.
     * 
     * @param filter the filter configuration
     */
    public abstract void cull(Filter filter)
        throws Exception;

    /**
     * This method is used to shutdown the storage service. This method will
     * block until the shutdown is complete or the timeout is reached.
     * 
     * @param timeout the timeout of the shutdown method in millis
     */
    public abstract void shutdown(long timeout)
        throws Exception;

    /**
     * The callback handler for iterating over entities
     * 
     */
    public static interface IterationListener<T extends Serializable>
    {

        /**
         * The callback for iteration which occurred.
         * 
         * @param entity the entity which was parsed
         * @return whether iteration should continue
         */
        public abstract boolean onEntity(T entity);

    }

}
