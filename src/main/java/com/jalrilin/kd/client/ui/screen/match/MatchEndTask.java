/*
 * Ends the match in one of two ways, chosen by the result's victory reason. A reason of -1
 * switches the perspective to the game-end universe, removes all engine events and the overlay
 * panel, and then navigates away. Any other reason clears the running-action flag and reports the
 * result.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.Screens;
import com.jalrilin.kd.server.match.MatchResult;

class MatchEndTask implements Runnable
{
    @Override
    public void run()
    {
        if( result.getVictoryReason() == -1 )
        {
            // The state's universe field is set first so that it and the perspective hold the same
            // game-end universe.
            task.state.universe = task.state.gameEndUniverse;
            task.state.graphicsContext.getEngine().getPerspective().changeUniverse( task.state.universe );
            task.state.graphicsContext.getEngine().removeAllEvents( true );
            task.state.overlayPanel.remove();

            // A campaign mission returns to the mission screen; without one, the match preparation
            // screen opens with "*".
            if( task.state.campaignMission != null )
            {
                task.state.uiContext.getNavigator().navigate( Screens.MISSION );
            }
            else
            {
                task.state.uiContext.getNavigator().navigate( Screens.MATCH_PREPARATION , "*" );
            }
        }
        else
        {
            task.state.gameActionRunning = false;
            task.state.onMatchEnded( result , false );
        }
    }

    final MatchEventListener task;
    private final MatchResult result;

    MatchEndTask(MatchEventListener owner, MatchResult result)
    {
        super();

        this.task = owner;
        this.result = result;
    }
}
