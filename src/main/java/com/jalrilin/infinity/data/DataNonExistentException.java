package com.jalrilin.infinity.data;

import com.jalrilin.infinity.transfer.Transferable;

/**
 * Should be thrown when data does not exist in the data layer.
 */
public class DataNonExistentException extends Exception implements Transferable
{
	/**
	 * Fixed serialization version; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;
}
