package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.Screens;
import com.jalrilin.kd.server.match.MatchResult;

class MatchEndTask implements Runnable
{
    @Override
    public void run()
    {
        // A victory reason of -1 skips onMatchEnded. The view switches to the game-end universe
        // and the screen navigates away.
        if( result.getVictoryReason() == -1 )
        {
            task.matchState.universe = task.matchState.gameEndUniverse;
            task.matchState.graphicsContext.getEngine().getPerspective().changeUniverse( task.matchState.universe );
            // Pending engine events and the overlay are removed before navigating.
            task.matchState.graphicsContext.getEngine().removeAllEvents( true );
            task.matchState.overlayPanel.remove();

            // Campaign matches return to the mission screen; other matches go to match
            // preparation.
            if( task.matchState.campaignMission != null )
            {
                task.matchState.uiContext.getNavigator().navigate( Screens.MISSION );
            }
            else
            {
                task.matchState.uiContext.getNavigator().navigate( Screens.MATCH_PREPARATION , "*" );
            }
        }
        else
        {
            task.matchState.gameActionRunning = false;
            task.matchState.onMatchEnded( result , false );
        }
    }

    final MatchScreen$MatchScreenState$40 task;
    private final MatchResult result;

    MatchEndTask(MatchScreen$MatchScreenState$40 owner, MatchResult result)
    {
        super();

        this.task = owner;
        this.result = result;
    }
}
