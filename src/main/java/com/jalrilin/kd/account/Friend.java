/*
 * Holds a friend's alias as a Transferable value; the protected no-argument constructor leaves the
 * alias null.
 */
package com.jalrilin.kd.account;

import com.jalrilin.infinity.transfer.Transferable;

public class Friend implements Transferable
{
	private static final long	serialVersionUID	= 1L;
	
	private String					alias;
	
	protected Friend()
	{
		super();
	}
	
	public Friend(String alias)
	{
		super();
		
		this.alias = alias;
	}

	public String getAlias()
	{
		return alias;
	}
}

// End of File
