/*
 * Holds a match's fixed setup (players, map id and starting tile indices) as a Transferable value,
 * which onGameStarted wraps into the start event.
 */
package com.jalrilin.kd.server.match;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.server.management.player.Player;

public class MatchMeta implements Transferable
{

    private static final long serialVersionUID = 1L;

    private Player[] players;
    private String mapId;
    private int[] startingTileIndices;

    /**
     * Leaves every field null. Only subclasses and code in this package can call it.
     */
    protected MatchMeta()
    {

    }

    /**
     * The arrays are kept by reference and the getters return them as they are, so later changes
     * show through.
     */
    public MatchMeta(Player[] players, String mapId, int[] startingTileIndices)
    {
        this.players = players;
        this.mapId = mapId;
        this.startingTileIndices = startingTileIndices;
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
