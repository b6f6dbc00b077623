/*
 * Deferred task that removes the match screen's turn timer when it is run, the same call
 * NewTurnTimerRemovalTask makes.
 */
package com.jalrilin.kd.client.ui.screen.match;

class TimeUpTimerRemovalTask implements Runnable {

    final MatchEventListener outer;

    TimeUpTimerRemovalTask (MatchEventListener outer) {
        this.outer = outer;
    }

    @Override
    public void run () {
        outer.state.removeTurnTimer();
    }

}
