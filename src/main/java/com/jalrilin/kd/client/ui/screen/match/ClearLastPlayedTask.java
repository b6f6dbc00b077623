package com.jalrilin.kd.client.ui.screen.match;

/**
 * Clears the last played card and ends the running game action.
 */
class ClearLastPlayedTask implements Runnable
{

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        task.state.lastPlayedCard = null;
        task.state.lastPlayedCardArt = null;

        // Released last, after both card fields are null.
        task.state.gameActionRunning = false;
    }

    /**
     * Constructor.
     *
     */
    ClearLastPlayedTask(MatchScreen$MatchScreenState$40 owner)
    {
        super();

        this.task = owner;
    }

    final MatchScreen$MatchScreenState$40 task;
}
