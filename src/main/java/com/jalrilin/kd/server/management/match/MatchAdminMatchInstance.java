/*
 * Transferable snapshot of a running match for admin listeners, holding the match and server ids,
 * match type, map, both players with their factions and a start time; it is the payload of
 * MatchAdminListener.onMatchCreated.
 */
package com.jalrilin.kd.server.management.match;

import com.jalrilin.infinity.transfer.Transferable;

public class MatchAdminMatchInstance implements Transferable
{
	private static final long serialVersionUID = 1L;

	private String matchId;
	private String serverId;
	private int matchType;
	private String map;
	private String playerA;
	private int playerAFaction;
	private String playerB;
	private int playerBFaction;
	/**
	 * Start time held as a long; its unit and epoch are whatever the creator of the snapshot
	 * supplies.
	 */
	private long matchStarted;

	/**
	 * Protected no-argument constructor for serialization, as in the other Transferable types
	 * here; code creating a snapshot uses the full constructor.
	 */
	protected MatchAdminMatchInstance()
	{
	}

	public MatchAdminMatchInstance( String matchId, String serverId, int matchType, String map, String playerA, int playerAFaction, String playerB, int playerBFaction, long matchStarted )
	{
		this.matchId = matchId;
		this.serverId = serverId;
		this.matchType = matchType;
		this.map = map;
		this.playerA = playerA;
		this.playerAFaction = playerAFaction;
		this.playerB = playerB;
		this.playerBFaction = playerBFaction;
		this.matchStarted = matchStarted;
	}

	public String getMatchId()
	{
		return matchId;
	}

	public String getServerId()
	{
		return serverId;
	}

	public int getMatchType()
	{
		return matchType;
	}

	public String getMap()
	{
		return map;
	}

	public String getPlayerA()
	{
		return playerA;
	}

	public int getPlayerAFaction()
	{
		return playerAFaction;
	}

	public String getPlayerB()
	{
		return playerB;
	}

	public int getPlayerBFaction()
	{
		return playerBFaction;
	}

	public long getMatchStarted()
	{
		return matchStarted;
	}
}
