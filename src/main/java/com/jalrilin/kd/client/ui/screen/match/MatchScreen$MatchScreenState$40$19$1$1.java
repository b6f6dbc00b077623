package com.jalrilin.kd.client.ui.screen.match;

class MatchScreen$MatchScreenState$40$19$1$1 implements Runnable {

    final MatchScreen$MatchScreenState$40$19$1 outer;

    MatchScreen$MatchScreenState$40$19$1$1 (MatchScreen$MatchScreenState$40$19$1 outer) {
        this.outer = outer;
    }

    /**
     * Clears the busy flag so the frame pump can start the next queued action.
     */
    @Override
    public void run () {
        outer.outer.outer.state.gameActionRunning = false;
    }

}
