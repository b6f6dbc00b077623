/*
 * A Pair with String for both key and value, so uses need no type arguments.
 */
package com.jalrilin.infinity;

public class StringPair extends Pair<String, String>
{
	public StringPair(String key, String value)
	{
		super(key, value);
	}
}

// End of File
