package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.server.match.MatchResult;

class MatchEndDelayTask implements Runnable
{
    @Override
    public void run()
    {
        // Defers the match end to an engine event with interval 200 and count 1.
        task.state.graphicsContext.getEngine().addEngineEvent( new MatchEndEvent( this , 200 , 1 , result ) );
    }

    final MatchScreen$MatchScreenState$40 task;
    private final MatchResult result;

    MatchEndDelayTask( MatchScreen$MatchScreenState$40 owner , MatchResult result )
    {
        super();

        this.task = owner;
        this.result = result;
    }
}
