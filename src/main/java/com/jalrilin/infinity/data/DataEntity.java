package com.jalrilin.infinity.data;

import com.jalrilin.infinity.transfer.Transferable;

/**
 * DataEntity represents an entity that can be stored in the data layer.
 */
public interface DataEntity extends Transferable
{
	/**
	 * Returns the unique entity ID.
	 */
	public abstract String getId();
}
