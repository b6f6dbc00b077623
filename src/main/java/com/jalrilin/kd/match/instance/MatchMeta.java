package com.jalrilin.kd.match.instance;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.server.management.player.Player;

/**
 * Transferable snapshot of the players, map and starting tiles passed when the game starts.
 */
public class MatchMeta implements Transferable
{
	/**
	 * The version identifier used for serialisation.
	 */
	private static final long serialVersionUID=1L;

	/**
	 * The players of this match.
	 */
	private Player[] players;

	/**
	 * The map id used for this match.
	 */
	private String mapId;

	/**
	 * The starting tiles for each player.
	 */
	private int[] startingTileIndices;

	protected MatchMeta()
	{
		// Serialisation only
	}

	/**
	 * The arrays are stored as given and handed out as the same instances by the getters, so later
	 * changes to them are visible through this object.
	 */
	public MatchMeta(Player[] players,String mapId,int[] startingTileIndices)
	{
		this.players=players;
		this.mapId=mapId;
		this.startingTileIndices=startingTileIndices;
	}

	public Player[] getPlayers()
	{
		return players;
	}

	public String getMapId()
	{
		return mapId;
	}

	public int[] getStartingTileIndices()
	{
		return startingTileIndices;
	}
}
