/*
 * Tells the tile at the stored index that its wildfire was consumed, then resolves the game action
 * at a point just above the tile's entity.
 */
package com.jalrilin.kd.client.ui.screen.match;

import org.lwjgl.util.vector.Vector3f;

/**
 * Handles wildfire consumed effect.
 */
class WildfireConsumedTask implements Runnable
{

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        final MatchScreen.MatchScreenState.MapTileState tileState = task.state.tiles.get( tileIndex );
        tileState.onWildfireConsumed();
        try
        {
            // Only y is raised by 0.1, so an entity at (2, 0, 3) resolves at (2, 0.1, 3).
            task.state.onGameActionResolved( true , new Vector3f( tileState.tileEntity.getLocation().getX() , tileState.tileEntity.getLocation().getY() + 0.1f , tileState.tileEntity.getLocation().getZ() ) , null , null );
        }
        catch( final Exception ignored )
        {
            // A failure is passed to the UI context instead of escaping run.
            task.state.uiContext.onError( ignored );
        }
    }

    /**
     * Constructor.
     *
     */
    WildfireConsumedTask( MatchEventListener owner, int tileIndex )
    {
        super();

        this.task = owner;
        this.tileIndex = tileIndex;
    }

    private final int tileIndex;
    final MatchEventListener task;
}
