/*
 * Transferable record of a completed match, combining the match id, type and mission id with its
 * meta, result, full event list, the factions of the victorious and defeated players, and the
 * round count; every field is set by the constructor and only read afterwards.
 */
package com.jalrilin.kd.server.management.match;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.match.instance.MatchEvent;
import com.jalrilin.kd.match.instance.MatchMeta;
import com.jalrilin.kd.server.match.MatchResult;

import java.util.List;

public class MatchRecord implements Transferable
{
	private static final long serialVersionUID = 1L;

	private String matchId;
	private int matchType;
	/**
	 * Mission id, the kind passed when starting a campaign match; friendly and ladder matches are
	 * started without one.
	 */
	private String missionId;
	private MatchMeta meta;
	private MatchResult result;
	/**
	 * Stored as given to the constructor and returned by getEvents, so the caller's list is shared
	 * rather than copied.
	 */
	private List< MatchEvent > events;
	private int victoriousPlayerFaction;
	private int defeatedPlayerFaction;
	private int rounds;

	protected MatchRecord()
	{
	}

	public MatchRecord( String matchId, int matchType, String missionId, MatchMeta meta, MatchResult result, List< MatchEvent > events, int victoriousPlayerFaction, int defeatedPlayerFaction, int rounds )
	{
		this.matchId = matchId;
		this.matchType = matchType;
		this.missionId = missionId;
		this.meta = meta;
		this.result = result;
		this.events = events;
		this.victoriousPlayerFaction = victoriousPlayerFaction;
		this.defeatedPlayerFaction = defeatedPlayerFaction;
		this.rounds = rounds;
	}

	public String getMatchId()
	{
		return matchId;
	}

	public int getMatchType()
	{
		return matchType;
	}

	public String getMissionId()
	{
		return missionId;
	}

	public MatchMeta getMeta()
	{
		return meta;
	}

	public MatchResult getResult()
	{
		return result;
	}

	public List< MatchEvent > getEvents()
	{
		return events;
	}

	public int getVictoriousPlayerFaction()
	{
		return victoriousPlayerFaction;
	}

	public int getDefeatedPlayerFaction()
	{
		return defeatedPlayerFaction;
	}

	public int getRounds()
	{
		return rounds;
	}
}
