package com.jalrilin.photon;

/**
 * Base of everything an entity draws; models are told apart by identity, not by id.
 */
public abstract class Model
{
	private final String		id;
	
	protected Model(String id)
	{
		super();

		this.id = id;
	}
	
	public String getId()
	{
		return id;
	}
}

// End of File
