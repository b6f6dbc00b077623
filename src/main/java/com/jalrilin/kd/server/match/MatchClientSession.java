/*
 * Session for a match client, identified only by an id string that MatchChannel compares with its
 * accountId.
 */
package com.jalrilin.kd.server.match;

import com.jalrilin.infinity.session.Session;

public class MatchClientSession implements Session
{
	private String id;
	
	public MatchClientSession(String id)
	{
		this.id = id;
	}
	
	public String getId()
	{
		return id;
	}
}
