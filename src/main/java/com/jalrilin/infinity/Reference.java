package com.jalrilin.infinity;

/**
 * A mutable holder, set on one thread and read on another.
 */
public class Reference<T>
{
	private volatile T			value;
	
	public Reference()
	{
		super();
	}
	
	public Reference(T value)
	{
		super();

		this.value = value;
	}
	
	public static <T> Reference<T> create(T value)
	{
		return new Reference<T>(value);
	}
	
	public T getValue()
	{
		return value;
	}
	
	public void setValue(T value)
	{
		this.value = value;
	}
}

// End of File
