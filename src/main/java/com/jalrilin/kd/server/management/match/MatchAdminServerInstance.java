/*
 * Transferable description of one match server for admin listeners, delivered as a list by
 * MatchAdminListener.onLoadingComplete; every field is fixed at construction except the current
 * match count.
 */
package com.jalrilin.kd.server.management.match;

import com.jalrilin.infinity.transfer.Transferable;

public class MatchAdminServerInstance implements Transferable
{
	private static final long serialVersionUID = 1L;

	private String id;
	private String host;
	private int currentMatches;
	private int maxMatches;

	protected MatchAdminServerInstance()
	{
	}

	public MatchAdminServerInstance( String id, String host, int currentMatches, int maxMatches )
	{
		this.id = id;
		this.host = host;
		this.currentMatches = currentMatches;
		this.maxMatches = maxMatches;
	}

	public String getId()
	{
		return id;
	}

	public String getHost()
	{
		return host;
	}

	public int getCurrentMatches()
	{
		return currentMatches;
	}

	/**
	 * The only setter, letting a held instance track its match count without being rebuilt.
	 */
	public void setCurrentMatches( int currentMatches )
	{
		this.currentMatches = currentMatches;
	}

	public int getMaxMatches()
	{
		return maxMatches;
	}
}
