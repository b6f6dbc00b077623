/*
 * Deferred task that removes the match screen's turn timer when it is run.
 */
package com.jalrilin.kd.client.ui.screen.match;

class NewTurnTimerRemovalTask implements Runnable {

    final MatchEventListener outer;

    NewTurnTimerRemovalTask (MatchEventListener outer) {
        this.outer = outer;
    }

    @Override
    public void run () {
        outer.state.removeTurnTimer();
    }

}
