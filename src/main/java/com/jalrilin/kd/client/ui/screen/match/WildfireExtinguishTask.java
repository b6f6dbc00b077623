/*
 * Extinguishes wildfire on the tile at the stored index, then ends the game action in one of two
 * ways.
 */
package com.jalrilin.kd.client.ui.screen.match;

import org.lwjgl.util.vector.Vector3f;

/**
 * Handles wildfire extinguished effect.
 */
class WildfireExtinguishTask implements Runnable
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
        // This is read before onWildfireExtinguished, so the branch below follows the state the
        // tile had before the call.
        final boolean isWildfire = tileState.isWildfire();
        tileState.onWildfireExtinguished();
        // A tile that had wildfire resolves the action at a point 0.1 above its entity; any
        // failure goes to the UI context.
        if( isWildfire )
        {
            try
            {
                task.state.onGameActionResolved( true , new Vector3f( tileState.tileEntity.getLocation().getX() , tileState.tileEntity.getLocation().getY() + 0.1f , tileState.tileEntity.getLocation().getZ() ) , null , null );
            }
            catch( final Exception ignored )
            {
                task.state.uiContext.onError( ignored );
            }
        }
        else
        {
            // With no wildfire there is nothing to resolve, so only the flag is cleared.
            task.state.gameActionRunning = false;
        }
    }

    /**
     * Constructor.
     *
     */
    WildfireExtinguishTask( MatchEventListener owner, int tileIndex )
    {
        super();

        this.task = owner;
        this.tileIndex = tileIndex;
    }
}
