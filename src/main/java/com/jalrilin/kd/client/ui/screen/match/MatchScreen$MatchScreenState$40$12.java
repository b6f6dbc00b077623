package com.jalrilin.kd.client.ui.screen.match;

class MatchScreen$MatchScreenState$40$12 implements Runnable {

    final MatchScreen$MatchScreenState$40 outer;

    MatchScreen$MatchScreenState$40$12 (MatchScreen$MatchScreenState$40 outer) {
        this.outer = outer;
    }

    /**
     * Removes the turn timer. It keeps no state of its own.
     */
    @Override
    public void run () {
        outer.state.removeTurnTimer();
    }

}
