package com.jalrilin.kd.client.ui.screen.match;

class MatchScreen$MatchScreenState$40$19$1$1 implements Runnable {

    final MoveCardTimedEvent outer;

    MatchScreen$MatchScreenState$40$19$1$1 (MoveCardTimedEvent outer) {
        this.outer = outer;
    }

    /**
     * Clears the busy flag so the frame pump can start the next queued action.
     */
    @Override
    public void run () {
        outer.action.owner.state.gameActionRunning = false;
    }

}
