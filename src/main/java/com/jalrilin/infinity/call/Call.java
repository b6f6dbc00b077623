package com.jalrilin.infinity.call;

import com.jalrilin.infinity.transfer.Transferable;

/**
 * Base of everything a client sends to a server: a request or a channel, carrying the session key it runs under.
 */
public abstract class Call implements Transferable
{
	private static final long serialVersionUID = 1L;
	
	private String				sessionKey	= "";
	
	protected Call()
	{
		super();
	}
	
	public String getSessionKey()
	{
		return sessionKey;
	}
	
	public void setSessionKey(String sessionKey)
	{
		this.sessionKey = sessionKey;
	}
	
	/**
	 * Milliseconds a reader waits for the next message; 0 waits without limit.
	 */
	public int getReadTimeout()
	{
		return 0;
	}
}

// End of File
