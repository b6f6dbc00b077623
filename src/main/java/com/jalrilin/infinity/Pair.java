/*
 * Holds a key and a value fixed at construction; create infers both type arguments from its
 * parameters.
 */
package com.jalrilin.infinity;

public class Pair<K, V>
{
	private final K				key;
	private final V				value;
	
	public Pair(K key, V value)
	{
		super();

		this.key = key;
		this.value = value;
	}
	
	public static <K, V> Pair<K, V> create(K key, V value)
	{
		return new Pair<K, V>(key, value);
	}
	
	public K getKey()
	{
		return key;
	}
	
	public V getValue()
	{
		return value;
	}
}

// End of File
