/*
 * Gives callers asynchronous access to data entities by type name and ID, and can put an in-memory
 * cache in front of the abstract loading methods. Each overload that takes a Class turns it into
 * its fully qualified name and calls the matching String overload. That overload either calls load
 * or listIds directly, or first asks the supplied Cache and loads only on a miss, storing the
 * result before handing it on. Writes (update, replace, delete) go straight to the abstract
 * methods and never touch a cache. LockingCache keeps one CacheMap per type and wraps every access
 * in lock and unlock calls that its subclasses supply.
 */
package com.jalrilin.infinity.data;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An implementation of this class provides access to data entities
 *
 */
public abstract class DataManager
{
	public <T extends DataEntity,C extends AsyncCallback<T>> C get(final Class<T> type,final String id,final C callback)
	{
		return(get(type.getName(),id,callback));
	}
	
	/**
	 * Returns the same callback that was passed in, so a caller can create and keep it in one
	 * expression; the entity itself arrives only through the callback.
	 */
	public <T extends DataEntity,C extends AsyncCallback<T>> C get(final String type,final String id,final C callback)
	{
		return(get(type,id,(Cache)null,callback));
	}

	public <T extends DataEntity,C extends AsyncCallback<T>> C get(final Class<T> type,final String id,final Cache cache,final C callback)
	{
		return(get(type.getName(),id,cache,callback));
	}
	
	/**
	 * With no cache, every call goes to load. With a cache, a hit calls onSuccess synchronously
	 * before this method returns, while a miss loads the entity, stores it and then forwards it.
	 */
	public <T extends DataEntity,C extends AsyncCallback<T>> C get(final String type,final String id,final Cache cache,final C callback)
	{
		if(cache == null)
		{
			load(type,id,callback);
		}
		else
		{
			// The unchecked cast assumes the cache holds only entities of the class named by type;
			// a mismatch shows up only where the callback uses the value.
			final T entity=(T)cache.get(type,id);

			if(entity == null)
			{
				load(type,id,new AsyncCallback<T>()
						{
							@Override
							public void onFailure(final Throwable caught)
							{
								// Failures are passed on and not cached, so the next call for the
								// same ID tries the load again.
								callback.onFailure(caught);
							}

							@Override
							public void onSuccess(final T entity)
							{
								// The entity is stored before the callback runs, so code in the
								// callback that looks it up in this cache finds it.
								cache.set(type,entity);

								callback.onSuccess(entity);
							}
							
						});
			}
			else
			{
				callback.onSuccess(entity);
			}
		}
		
		return(callback);
	}

	public <T extends DataEntity,C extends AsyncCallback<Collection<T>>> C get(final Class<T> type,final C callback)
	{
		return(get(type.getName(),callback));
	}

	public <T extends DataEntity,C extends AsyncCallback<Collection<T>>> C get(final String type,final C callback)
	{
		return(get(type,(Cache)null,callback));
	}

	public <T extends DataEntity,C extends AsyncCallback<Collection<T>>> C get(final Class<T> type,final Cache cache,final C callback)
	{
		return(get(type.getName(),cache,callback));
	}
	
	/**
	 * A null from cache.get(type) means the full set for this type was never stored. An empty
	 * collection counts as a hit and is returned without loading.
	 */
	public <T extends DataEntity,C extends AsyncCallback<Collection<T>>> C get(final String type,final Cache cache,final C callback)
	{
		if(cache == null)
		{
			load(type,callback);
		}
		else
		{
			final Collection<T> collection=(Collection<T>)cache.get(type);
			
			if(collection == null)
			{
				load(type,new AsyncCallback<Collection<T>>()
				{
					@Override
					public void onFailure(final Throwable caught)
					{
						callback.onFailure(caught);
					}

					@Override
					public void onSuccess(final Collection<T> entities)
					{
						// In LockingCache, storing the whole collection marks the type as fully
						// loaded, so later single gets and ID lists for it are served from memory.
						cache.set(type,entities);

						callback.onSuccess(entities);
					}
					
				});
			}
			else
			{
				callback.onSuccess(collection);
			}
		}
		
		return(callback);
	}
	
	public <T extends DataEntity,C extends AsyncCallback<Collection<String>>> C list(final Class<T> type,final C callback)
	{
		return(list(type.getName(),callback));
	}
	
	public <T extends DataEntity,C extends AsyncCallback<Collection<String>>> C list(final String type,final C callback)
	{
		return(list(type,null,callback));
	}

	public <T extends DataEntity,C extends AsyncCallback<Collection<String>>> C list(final Class<T> type,final Cache cache,final C callback)
	{
		return(list(type.getName(),cache,callback));
	}
	
	public <T extends DataEntity,C extends AsyncCallback<Collection<String>>> C list(final String type,final Cache cache,final C callback)
	{
		if(cache == null)
		{
			listIds(type,callback);
		}
		else
		{
			final Collection<String> collection=(Collection<String>)cache.listIds(type);
			
			if(collection == null)
			{
				listIds(type,new AsyncCallback<Collection<String>>()
				{

					@Override
					public void onFailure(final Throwable caught)
					{
						callback.onFailure(caught);
					}

					@Override
					public void onSuccess(final Collection<String> ids)
					{
						// Only the IDs are recorded. In LockingCache the entities stay unloaded,
						// so a later get for the whole type still calls load.
						cache.setIds(type,ids);

						callback.onSuccess(ids);
					}
					
				});
			}
			else
			{
				callback.onSuccess(collection);
			}
		}
		
		return(callback);
	}

	/**
	 * Writes go straight to modify and leave every Cache untouched; cached copies stay as they
	 * were until set, delete or clear is called on that cache.
	 */
	public <T extends DataEntity,C extends AsyncCallback<Void>> C update(final Class<T> type,final T entity,final C callback)
	{
		modify(type.getName(),entity,callback);
		
		return(callback);
	}
	
	public <T extends DataEntity,C extends AsyncCallback<Void>> C update(final Class<T> type,final List<T> entities,final C callback)
	{
		modify(type.getName(),entities,callback);
		
		return(callback);
	}
	
	public <T extends DataEntity,C extends AsyncCallback<Void>> C replace(final Class<T> type,final Collection<T> entities,final C callback)
	{
		replace(type.getName(),entities,callback);
		
		return(callback);
	}
	
	public <T extends DataEntity,C extends AsyncCallback<Void>> C delete(final Class<T> type,final String id,final String version,final C callback)
	{
		delete(type.getName(),id,version,callback);
		
		return(callback);
	}
	
	/**
	 * Load a single entity instance by ID.
	 */
	protected abstract <T extends DataEntity> void load(final String type,final String id,final AsyncCallback<T> callback);

	/**
	 * Load all entity instances of a type.
	 */
	protected abstract <T extends DataEntity> void load(final String type,final AsyncCallback<Collection<T>> callback);

	/**
	 * List the IDs of all entity instances of a type.
	 */
	protected abstract void listIds(final String type,final AsyncCallback<Collection<String>> callback);

	/**
	 * Modify single entity
	 */
	protected abstract <T extends DataEntity> void modify(final String type,final T entity,final AsyncCallback<Void> callback);

	/**
	 * Modify a collection of entities
	 */
	protected abstract <T extends DataEntity> void modify(final String type,final List<T> entities,final AsyncCallback<Void> callback);

	/**
	 * Replace all entity instances of a type with the specified collection.
	 */
	protected abstract <T extends DataEntity> void replace(final String type,final Collection<T> entities,final AsyncCallback<Void> callback);
	
	/**
	 * Delete a single entity instance
	 */
	protected abstract <T extends DataEntity> void delete(final String type,final String id,final String version,final AsyncCallback<Void> callback);
	
	public abstract Cache createCache();
	
	/**
	 * Contract for the cache used by the get and list overloads: a lookup returns null when
	 * nothing is known, and that null is what makes DataManager load.
	 */
	public interface Cache
	{
		public <T extends DataEntity> Collection<T> get(final String type);
	
		public Collection<String> listIds(final String type);
		
		public <T extends DataEntity> void setIds(final String type,final Collection<String> ids);
		
		public <T extends DataEntity> T get(final String type,final String id);
		
		public <T extends DataEntity> void set(final String type,final T entity);
		
		public <T extends DataEntity> void set(final String type,final Collection<T> entities);
		
		public <T extends DataEntity> void delete(final String type,final String id);
		
		public void clear(final String type);
		
		public void clear();
	}
	
	/**
	 * This is an inner class, so each instance belongs to an enclosing DataManager. Every public
	 * method takes the lock and releases it in a finally block, so a call that throws never leaves
	 * the lock held.
	 */
	public abstract class LockingCache implements Cache
	{
		protected abstract void lock();
		
		protected abstract void unlock();

		/**
		 * Maps each type name to its CacheMap; getMap creates entries lazily and clear removes
		 * them.
		 */
		private HashMap<String,CacheMap<DataEntity>> caches=new LinkedHashMap<>();
		
		/**
		 * Called only while the lock is held. For a type not seen before it creates and registers
		 * an empty CacheMap, so even a read-only lookup adds an entry.
		 */
		private CacheMap<DataEntity> getMap(final String type)
		{
			CacheMap<DataEntity> cache=caches.get(type);
			
			if(cache == null)
			{
				cache = new CacheMap<>();
				
				caches.put(type,cache);
			}
			
			return(cache);
		}

		@Override
		public void clear()
		{
			lock();

			try
			{
				caches.clear();
			}
			finally
			{
				unlock();
			}
		}

		@Override
		public void clear(final String type)
		{
			lock();

			try
			{
				// Dropping the whole CacheMap resets both loaded flags for the type, so its next
				// get or list goes back to the loader.
				caches.remove(type);
			}
			finally
			{
				unlock();
			}
		}

		@Override
		public Collection<String> listIds(final String type)
		{
			lock();

			try
			{
				final CacheMap<DataEntity> map=getMap(type);

				return(map.getIds());
			}
			finally
			{
				unlock();
			}
		}
		
		@Override
		public <T extends DataEntity> void setIds(final String type,final Collection<String> ids)
		{
			lock();

			try
			{
				final CacheMap<DataEntity> map=getMap(type);

				map.setIds(ids);
			}
			finally
			{
				unlock();
			}
		}
	
		@Override
		public <T extends DataEntity> Collection<T> get(final String type)
		{
			lock();
	
			try
			{
				final CacheMap<DataEntity> map=getMap(type);
				final Collection<DataEntity> collection=map.get();
				
				if(collection == null)
					return(null);
				
				// Returns a new list rather than the live values view, so the caller can iterate
				// over it after the lock is released.
				return((Collection<T>)new ArrayList<>(collection));
			}
			finally
			{
				unlock();
			}
		}
	

		@Override
		public <T extends DataEntity> T get(final String type,final String id)
		{
			lock();

			try
			{
				final CacheMap<DataEntity> map=getMap(type);

				// A null here covers an ID never seen and an ID known only from setIds, whose
				// stored value is null; in both cases DataManager loads it.
				final DataEntity entity=map.get(id);

				if(entity == null)
				{
					return(null);
				}
				
				return((T)entity);
			}
			finally
			{
				unlock();
			}
		}
		
		@Override
		public <T extends DataEntity> void set(final String type,final T entity)
		{
			lock();

			try
			{
				final CacheMap<DataEntity> map=getMap(type);

				// The key comes from the entity's own getId, so entity must be non-null.
				map.set(entity.getId(),entity);
			}
			finally
			{
				unlock();
			}		
		}
		
		@Override
		public <T extends DataEntity> void set(final String type,final Collection<T> entities)
		{
			lock();

			try
			{
				final CacheMap<DataEntity> map=getMap(type);

				map.set((Collection<DataEntity>)entities);
			}
			finally
			{
				unlock();
			}
		}
		
	
		@Override
		public <T extends DataEntity> void delete(final String type,final String id)
		{
			lock();

			try
			{
				final CacheMap<DataEntity> map=getMap(type);

				// Removes the entry but leaves the loaded flags set, so after a full load the
				// remaining entities and IDs are still served from the cache.
				map.remove(id);
			}
			finally
			{
				unlock();
			}
		}
		
		/**
		 * Per-type store. Two flags record whether the full ID list and the full entity set have
		 * been stored. Until a flag is set, the matching getter returns null, even if single
		 * entities were added with set(id, entity).
		 */
		private class CacheMap<T extends DataEntity>
		{
			private LinkedHashMap<String,T> entities=new LinkedHashMap<>();
			
			private boolean loadedIds=false;
			private boolean loadedEntities=false;
			
			public CacheMap()
			{
			}
			
			public Collection<String> getIds()
			{
				if(loadedIds)
					return(new ArrayList<>(entities.keySet()));
				else
					return(null);
			}
			
			/**
			 * Returns the live values view; LockingCache.get(type) copies it before releasing the
			 * lock.
			 */
			public Collection<T> get()
			{
				if(loadedEntities)
					return(entities.values());
				else
					return(null);
			}
			
			/**
			 * Replaces the map wholesale, so entities missing from the new collection are dropped,
			 * and marks both IDs and entities as loaded. A duplicate ID keeps the later entity in
			 * the earlier position.
			 */
			public void set(final Collection<T> entities)
			{
				this.entities = new LinkedHashMap<>();
				
				for(T entity:entities)
				{
					this.entities.put(entity.getId(),entity);
				}
				
				loadedIds = true;
				loadedEntities = true;
			}
			
			/**
			 * Adds null placeholders only for IDs not yet present and keeps existing entities. It
			 * also keeps IDs already in the map that are absent from ids.
			 */
			public void setIds(final Collection<String> ids)
			{
				for(String id:ids)
				{
					if(!entities.containsKey(id))
					{
						entities.put(id, null);
					}
				}
				
				loadedIds = true;
			}
			
			public T get(final String id)
			{
				return(entities.get(id));
			}
			
			public void set(final String id,final T entity)
			{
				entities.put(id, entity);
			}
			
			public void remove(final String id)
			{
				entities.remove(id);
			}
		}
	}
}
