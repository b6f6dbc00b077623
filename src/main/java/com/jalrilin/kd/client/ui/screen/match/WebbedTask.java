/*
 * Applies a web effect at the stored tile index, then clears the running-action flag.
 */
package com.jalrilin.kd.client.ui.screen.match;

/**
 * Handles webbed effect.
 */
class WebbedTask implements Runnable
{

    private final int tileIndex;
    final MatchEventListener task;
    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        final MatchScreen.MatchScreenState.MapTileState tileState = task.state.tiles.get( tileIndex );
        // On a tile of type 6, the tile itself takes the web. On any other tile, the unit standing
        // there takes it, and a tile with no unit is left unchanged.
        if( tileState.getTileType() == 6 )
        {
            tileState.onWebbed();
        }
        else
        {
            final MatchScreen.MatchScreenState.UnitState unit = tileState.getUnit();
            if( unit != null )
            {
                unit.onWebbed();
            }
        }
        task.state.gameActionRunning = false;
    }

    /**
     * Constructor.
     *
     */
    WebbedTask( MatchEventListener owner, int tileIndex )
    {
        super();

        this.task = owner;
        this.tileIndex = tileIndex;
    }
}
