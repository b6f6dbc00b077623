package com.jalrilin.photon;

/**
 * Handle of a graphics API object: a buffer, program location, frame buffer, render buffer or vertex array.
 */
public class Index
{
	private final int			value;
	
	public Index(int value)
	{
		super();

		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}
}

// End of File
