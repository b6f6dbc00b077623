/*
 * An ArrayList that is itself Transferable, so a list of Transferable elements can be serialized
 * as one object. Each constructor only forwards to the matching ArrayList constructor.
 */
package com.jalrilin.infinity.transfer;

import java.util.ArrayList;
import java.util.Collection;

public class TransferableList<T extends Transferable> extends ArrayList<T> implements Transferable
{
	private static final long serialVersionUID = 1L;
	
	public TransferableList()
	{
		super();
	}

	public TransferableList(int initialCapacity)
	{
		super(initialCapacity);
	}

	public TransferableList(Collection<T> objects)
	{
		super(objects);
	}
}

// End of File
