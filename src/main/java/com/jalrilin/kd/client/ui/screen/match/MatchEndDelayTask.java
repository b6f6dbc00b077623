/*
 * Defers the end of the match: when run, it queues a single-count timed engine event with interval
 * 200 that carries the result.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.server.match.MatchResult;

class MatchEndDelayTask implements Runnable
{
    @Override
    public void run()
    {
        task.state.graphicsContext.getEngine().addEngineEvent( new MatchEndEvent( this , 200 , 1 , result ) );
    }

    final MatchEventListener task;
    private final MatchResult result;

    MatchEndDelayTask( MatchEventListener owner , MatchResult result )
    {
        super();

        this.task = owner;
        this.result = result;
    }
}
