/*
 * Bundles a player id with that player's display data, LadderStatistics and Deck into one
 * Transferable. MatchServerOperations.createMatch takes an array of these.
 */
package com.jalrilin.kd.server.management.player;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.account.Deck;
import com.jalrilin.kd.account.LadderStatistics;

public class PlayerMeta implements Transferable
{
	private static final long serialVersionUID = 1L;
	
	private String id;
	
	private Player player;
	private LadderStatistics statistics;
	private Deck deck;
	
	protected PlayerMeta()
	{
		
	}
	
	/**
	 * References are stored as given, and none is checked for null.
	 */
	public PlayerMeta(String id,Player player,LadderStatistics statistics, Deck deck)
	{
		this.id = id;
		this.player = player;
		this.statistics = statistics;
		this.deck = deck;
	}
	
	public String getId()
	{
		return id;
	}
	
	public Player getPlayer()
	{
		return player;
	}

	/**
	 * Returns the statistics field under a longer getter name.
	 */
	public LadderStatistics getLadderStatistics()
	{
		return statistics;
	}
	
	public Deck getDeck()
	{
		return deck;
	}
}
