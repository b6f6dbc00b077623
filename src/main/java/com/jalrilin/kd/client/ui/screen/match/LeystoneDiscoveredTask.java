package com.jalrilin.kd.client.ui.screen.match;

/**
 * Handles leystone discovered effect.
 */
class LeystoneDiscoveredTask implements Runnable
{

    private final int tileIndex;
    final MatchScreen$MatchScreenState$40 task;
    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        final MatchScreen.MatchScreenState.MapTileState tileState = task.state.tiles.get( tileIndex );
        tileState.onLeystoneDiscovered();
        // Always cleared after the tile update, with no resolved effect. If the lookup or the
        // update throws, the flag stays set.
        task.state.gameActionRunning = false;
    }

    /**
     * Constructor.
     *
     */
    LeystoneDiscoveredTask( MatchScreen$MatchScreenState$40 owner, int tileIndex )
    {
        super();

        this.task = owner;
        this.tileIndex = tileIndex;
    }
}
