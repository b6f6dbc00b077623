/*
 * Runnable whose run method does nothing; it only holds a reference to its MatchEventListener
 * owner.
 */
package com.jalrilin.kd.client.ui.screen.match;

class NoOpTask implements Runnable
{
    final MatchEventListener outer;

    NoOpTask(final MatchEventListener outer)
    {
        this.outer = outer;
    }

    public void run()
    {
    }
}
