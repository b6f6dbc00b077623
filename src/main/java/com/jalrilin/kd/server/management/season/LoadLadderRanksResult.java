/*
 * Transferable answer to LoadLadderRanksRequest, holding a season id, previous and next ids, and a
 * list of ranked player strings.
 */
package com.jalrilin.kd.server.management.season;

import com.jalrilin.infinity.transfer.Transferable;

import java.util.List;

public class LoadLadderRanksResult implements Transferable
{
	private static final long serialVersionUID = 1L;
	
	private String seasonId;
	private String previousId;
	private String nextId;
	
	private List<String> rankedPlayers;
	
	protected LoadLadderRanksResult()
	{
		
	}
	
	/**
	 * The list is kept by reference, so later changes made by the caller show through
	 * getRankedPlayers.
	 */
	public LoadLadderRanksResult(String seasonId,String previousId,String nextId,List<String> rankedPlayers)
	{
		this.seasonId = seasonId;
		this.previousId = previousId;
		this.nextId = nextId;
		this.rankedPlayers = rankedPlayers;
	}
	
	public String getSeasonId()
	{
		return seasonId;
	}
	
	public String getPreviousId()
	{
		return previousId;
	}
	
	public String getNextId()
	{
		return nextId;
	}
	
	public List<String> getRankedPlayers()
	{
		return rankedPlayers;
	}
}
