package com.jalrilin.kd.client.ui.screen.match;

/**
 * Removes the turn timer. It keeps no state of its own.
 */
class MatchScreen$MatchScreenState$40$10 implements Runnable {

    final MatchScreen$MatchScreenState$40 outer;

    MatchScreen$MatchScreenState$40$10 (MatchScreen$MatchScreenState$40 outer) {
        this.outer = outer;
    }

    @Override
    public void run () {
        outer.state.removeTurnTimer();
    }

}
