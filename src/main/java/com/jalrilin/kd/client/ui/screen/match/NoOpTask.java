package com.jalrilin.kd.client.ui.screen.match;

/**
 * Does nothing; for callers that require a task.
 */
class NoOpTask implements Runnable
{
    final MatchScreen$MatchScreenState$40 outer;

    NoOpTask(final MatchScreen$MatchScreenState$40 outer)
    {
        this.outer = outer;
    }

    public void run()
    {
    }
}
