/*
 * Starts the on-screen countdown for a player's turn once few seconds remain. Each run first
 * removes any earlier timer. Then, only for 10 seconds or fewer, it marks the timer active,
 * positions and fills the label, and registers a TurnTimerTickEvent that ticks every 1000
 * interval.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.photon.dimension.Dimension;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.ui.text.Text;

class TurnTimerTask implements Runnable
{
    @Override
    public void run()
    {
        task.state.removeTurnTimer();
        // For 15 seconds, for example, the run only removes the previous timer and shows nothing
        // new.
        if( seconds <= 10 )
        {
            task.state.turnTimerActive = true;
            // A failure anywhere in setting up the label or the event is swallowed.
            try
            {
                final Dimension yDimension = task.state.turnTimerLabel.getY();
                // Offset the label from the centre, one way for the current player and the other way for the opponent
                yDimension.setProvider( new SumDimensionProvider( new DimensionProvider[] { new FactorDimensionProvider( task.state.graphicsContext.getEngine() , 3 , 0.5f , 0.0f ) , new FactorDimensionProvider( 3 , -0.5f , 0.0f ) , new FactorDimensionProvider( 3 , 2.0f * ( playerIndex == task.state.currentPlayerIndex ? -1 : 1 ) , 0.0f ) } ) );
                try
                {
                    task.state.turnTimerLabel.setText( new Text[] { new Text( String.valueOf( seconds ) , MatchScreen.TIMER_TEXT_STYLE , true ) } );
                }
                catch( final Exception e )
                {

                }
                // Dimensions are recalculated after the provider is replaced, so the label moves
                // to its new position.
                task.state.graphicsContext.getEngine().recalculateDimensions();
                // The count and the starting counter both equal seconds, so a start at 10 first
                // shows 10 and then counts down on each tick.
                task.state.turnTimerEvent = new TurnTimerTickEvent( this , 1000 , seconds , seconds , playerIndex );
                task.state.graphicsContext.getEngine().addEngineEvent( task.state.turnTimerEvent );
            }
            catch( final Exception e )
            {

            }
        }
    }

    final MatchEventListener task;
    private final int seconds;
    private final int playerIndex;

    TurnTimerTask( MatchEventListener owner, int seconds , int playerIndex )
    {
        super();

        this.task = owner;
        this.seconds = seconds;
        this.playerIndex = playerIndex;
    }
}
