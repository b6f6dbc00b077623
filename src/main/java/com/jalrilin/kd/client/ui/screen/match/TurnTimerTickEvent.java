/*
 * Timed event that counts the turn timer label down. Each invocation decrements the counter and
 * shows the new value, playing a tick sound only when the timed player is the current player. On
 * expiry it marks the timer inactive and blanks the label.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.photon.TimedEngineEvent;
import com.jalrilin.photon.ui.text.Text;

class TurnTimerTickEvent extends TimedEngineEvent
{
    @Override
    public void onInvocation()
    {
        // The opponent's timer counts down silently.
        if( playerIndex == task.task.state.currentPlayerIndex )
        {
            try
            {
                task.task.state.services.getAudioService().playSound( "effect_clock_tick" );
            }
            catch( final Exception ignored )
            {
                // Ignore
            }
        }
        // The counter is decremented before it is shown, so a label showing 10 from TurnTimerTask
        // changes to 9 on the first tick.
        counter--;
        try
        {
            task.task.state.turnTimerLabel.setText( new Text[] { new Text( String.valueOf( counter ) , MatchScreen.TIMER_TEXT_STYLE , true ) } );
        }
        catch( final Exception e )
        {

        }
    }

    @Override
    public void onExpiry()
    {
        // The active flag is cleared before the label update, so it is reset even if setting the
        // text fails.
        task.task.state.turnTimerActive = false;
        try
        {
            task.task.state.turnTimerLabel.setText( new Text[] { new Text( "" , MatchScreen.TIMER_TEXT_STYLE ) } );
        }
        catch( final Exception e )
        {

        }
    }

    final TurnTimerTask task;
    private final int playerIndex;
    private int counter;

    TurnTimerTickEvent( TurnTimerTask task , long interval , int count , int counter , int playerIndex )
    {
        super( interval , count );

        this.task = task;
        this.playerIndex = playerIndex;
        this.counter = counter;
    }
}
