/*
 * Completion callback for a card move: clearing gameActionRunning lets the per-frame loop start
 * the next queued game action.
 */
package com.jalrilin.kd.client.ui.screen.match;

class MoveCardCallback implements Runnable {

    final MoveCardTimedEvent outer;

    MoveCardCallback (MoveCardTimedEvent outer) {
        this.outer = outer;
    }

    @Override
    public void run () {
        outer.action.owner.state.gameActionRunning = false;
    }

}
