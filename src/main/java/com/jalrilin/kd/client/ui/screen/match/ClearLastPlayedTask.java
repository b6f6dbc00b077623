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
    ClearLastPlayedTask(MatchEventListener owner)
    {
        super();

        this.task = owner;
    }

    final MatchEventListener task;
}
