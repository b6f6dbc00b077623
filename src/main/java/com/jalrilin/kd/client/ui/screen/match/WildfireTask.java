/*
 * Applies wildfire to the tile at the stored index, with a sound and a one-time tip.
 */
package com.jalrilin.kd.client.ui.screen.match;

/**
 * Handles wildfire effect on a tile.
 */
class WildfireTask implements Runnable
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
        // This is read before onWildfire, so the sound plays only when a type 1 tile newly gets
        // wildfire.
        final boolean wasWildfire = tileState.isWildfire();
        if( !wasWildfire && tileState.getTileType() == 1 )
        {
            try
            {
                task.state.services.getAudioService().playSound( "effect_wildfire" );
            }
            catch( final Exception ignored )
            {
                task.state.uiContext.onError( ignored );
            }
        }
        tileState.onWildfire();

        // The tip shows only while the tip flag is false, the current player's faction is 3 and
        // the tile is type 1. The flag is set first, so the tip never repeats.
        if( !task.state.tipStateWildfireCard && task.state.currentPlayer.getPlayer().getFaction() == 3 && tileState.getTileType() == 1 )
        {
            task.state.tipStateWildfireCard = true;
            task.state.uiContext.getTheme().displayTip( "wildfire-created" , task.state.uiContext.getStringProvider().getString( "tip_string__23" ) , new WildfireTipCallback( this ) );
        }
        else
        {
            // Without a tip the action ends here; with a tip, WildfireTipCallback clears the flag
            // instead.
            task.state.gameActionRunning = false;
        }
    }

    /**
     * Constructor.
     *
     */
    WildfireTask( MatchEventListener owner, int tileIndex )
    {
        super();

        this.task = owner;
        this.tileIndex = tileIndex;
    }
}
