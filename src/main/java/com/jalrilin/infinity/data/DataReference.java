/*
 * Holds a type name and entity ID that can be sent as a Transferable and later turned back into
 * the entity through a DataManager. The type is stored as a fully qualified class name, which is
 * the string key the DataManager String overloads expect. Equality, hashing and ordering all use
 * the ID alone, so two references with the same ID but different types are equal.
 */
package com.jalrilin.infinity.data;

import com.jalrilin.infinity.transfer.Transferable;
import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * Reference to a DataEntity, that will resolve to an instance of the underlying class
 */
public class DataReference<T extends DataEntity> implements Transferable,Comparable<DataReference<T>>
{
	private static final long serialVersionUID = 1L;
	
	private String type;
	private String id;
	
	protected DataReference()
	{
	}
	
	public DataReference(final DataEntity entity)
	{
		// Uses the runtime class name, so a subclass instance records the subclass rather than the
		// declared type.
		this.type = entity.getClass().getName();
		this.id = entity.getId();
	}
	
	public DataReference(final Class<T> type,final String id)
	{
		this.type = type.getName();
		this.id = id;
	}
	
	private DataReference(final String type,final String id)
	{
		this.type = type;
		this.id = id;
	}
	
	public String getType()
	{
		return(type);
	}
	
	public String getId()
	{
		return(id);
	}
	
	/**
	 * Equivalent to getId()
	 * 
	 * @see getId()
	 */
	@Override
	public String toString()
	{
		return(getId());
	}
	
	@Override
	public boolean equals(final Object other)
	{
		// Compares the ID with the other object's toString, so any object whose toString returns
		// the same ID counts as equal.
		return(other != null && toString().equals(other.toString()));
	}
	
	@Override
	public int hashCode()
	{
		return(id == null ? 0 : id.hashCode());
	}

	public static <T extends DataEntity> DataReference<T> create(final T entity)
	{
		return(new DataReference<T>(entity));
	}
	
	public static <T extends DataEntity> DataReference<T> create(final String type,final String id)
	{
		return(new DataReference<T>(type,id));
	}
	
	public static <T extends DataEntity> DataReference<T> create(final Class<T> entityClass,final String id)
	{
		return(new DataReference<T>(entityClass,id));
	}
	
	public <C extends AsyncCallback<T>> C resolve(final DataManager manager,final C callback)
	{
		manager.get(type,id,callback);
		
		return(callback);
	}
	
	public <C extends AsyncCallback<T>> C resolve(final DataManager manager,final DataManager.Cache cache,final C callback)
	{
		manager.get(type,id,cache,callback);
		
		return(callback);
	}

	@Override
	public int compareTo(final DataReference<T> ref)
	{
		// Orders by ID using String.compareTo; both IDs must be non-null.
		return(this.id.compareTo(ref.getId()));
	}
}
