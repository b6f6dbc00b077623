/*
 * Plays an error sound, shows the stored message through the match screen state, and then clears
 * the running-action flag.
 */
package com.jalrilin.kd.client.ui.screen.match;

class ErrorMessageTask implements Runnable
{

    private final String message;
    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        // If the sound fails, the failure is swallowed so the message still appears and the flag
        // is still cleared.
        try
        {
            task.state.services.getAudioService().playSound( "effect_error" );
        }
        catch( final Exception ignored )
        {
            // Ignore
        }
        task.state.displayGameMessage( message );
        task.state.gameActionRunning = false;
    }

    /**
     * Constructor.
     *
     */
    ErrorMessageTask( MatchEventListener owner, String message )
    {
        super();

        this.task = owner;
        this.message = message;
    }

    final MatchEventListener task;
}
