/*
 * Outcome of a finished match: the winning player, that player's faction, and a victory reason
 * code. The VICTORY_REASON constants name codes -1 through 7.
 */
package com.jalrilin.kd.server.match;

import com.jalrilin.infinity.transfer.Transferable;

public class MatchResult implements Transferable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * -1 sits below the other reasons, which run 0 to 7, and nothing here checks a stored reason
	 * against these values.
	 */
	public static final int VICTORY_REASON_PLAYERS_DIDNT_CONNECT = -1;
	public static final int VICTORY_REASON_CASTLE_DESTROYED = 0;
	public static final int VICTORY_REASON_CASTLE_HEALTH = 1;
	public static final int VICTORY_REASON_GOLD = 2;
	public static final int VICTORY_REASON_SURRENDER = 3;
	public static final int VICTORY_REASON_DISCONNECT = 4;
	public static final int VICTORY_REASON_SURVIVAL = 5;
	public static final int VICTORY_REASON_TIME_EXPIRED = 6;
	public static final int VICTORY_REASON_BURNED_FORESTS = 7;
	
	private int victoriousPlayer;
	private int victoriousPlayerFaction;
	private int victoryReason;
	
	/**
	 * Leaves all three fields 0, so the reason reads as VICTORY_REASON_CASTLE_DESTROYED.
	 */
	protected MatchResult()
	{
		
	}
	
	public MatchResult(int victoriousPlayer, int victoriousPlayerFaction, int victoryReason)
	{
		this.victoriousPlayer = victoriousPlayer;
		this.victoriousPlayerFaction = victoriousPlayerFaction;
		this.victoryReason = victoryReason;
	}
	
	public int getVictoriousPlayer()
	{
		return victoriousPlayer;
	}
	
	public int getVictoriousPlayerFaction()
	{
		return victoriousPlayerFaction;
	}
	
	public int getVictoryReason()
	{
		return victoryReason;
	}

}
