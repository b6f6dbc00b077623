/*
 * Timed event queued by MatchEndDelayTask; on expiry it clears the running-action flag and passes
 * the stored result to onMatchEnded with false.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.server.match.MatchResult;
import com.jalrilin.photon.TimedEngineEvent;

class MatchEndEvent extends TimedEngineEvent
{
    /**
     * Nothing happens on an invocation; only expiry acts.
     */
    @Override
    public void onInvocation()
    {
        // Ignore
    }

    @Override
    public void onExpiry()
    {
        task.task.state.gameActionRunning = false;
        task.task.state.onMatchEnded( result , false );
    }

    final MatchEndDelayTask task;
    private final MatchResult result;

    MatchEndEvent( MatchEndDelayTask task , long interval , int count , MatchResult result )
    {
        super( interval , count );

        this.task = task;
        this.result = result;
    }
}
