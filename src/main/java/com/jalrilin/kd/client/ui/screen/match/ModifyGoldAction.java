/*
 * Queued action from onPlayerModifyGold that holds the event's player and two ints until the frame
 * pump runs it.
 */
package com.jalrilin.kd.client.ui.screen.match;

class ModifyGoldAction implements Runnable {

    final MatchEventListener outer;

    private final int playerIndex;

    private final int tileIndex;

    private final int amount;

    ModifyGoldAction (MatchEventListener outer, int playerIndex, int tileIndex, int amount) {
        this.outer = outer;
        this.playerIndex = playerIndex;
        this.tileIndex = tileIndex;
        this.amount = amount;
    }

    /**
     * amount is passed through unchanged for the given player and tile.
     */
    @Override
    public void run () {
        // playerIndex must be inside the players array that onGameStarted filled, or this throws.
        outer.state.players[playerIndex].modifyGold(tileIndex, amount);
    }

}
