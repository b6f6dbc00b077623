/*
 * Tells the map tile state at the stored index that its leystone was activated, then clears the
 * running-action flag.
 */
package com.jalrilin.kd.client.ui.screen.match;

/**
 * Handles leystone activated effect.
 */
class LeystoneActivatedTask implements Runnable
{

    private final int tileIndex;
    final MatchEventListener task;
    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        // The flag is cleared only after the tile has handled the event, so a throw here or below
        // leaves it set.
        final MatchScreen.MatchScreenState.MapTileState tileState = task.state.tiles.get( tileIndex );
        tileState.onLeystoneActivated();
        task.state.gameActionRunning = false;
    }

    /**
     * Constructor.
     *
     */
    LeystoneActivatedTask( MatchEventListener owner, int tileIndex )
    {
        super();

        this.task = owner;
        this.tileIndex = tileIndex;
    }
}
