package com.jalrilin.kd.client.ui.screen.match;

class MatchScreen$MatchScreenState$40$16 implements Runnable {

    final MatchScreen$MatchScreenState$40 outer;

    private final int playerIndex;

    private final int tileIndex;

    private final int amount;

    MatchScreen$MatchScreenState$40$16 (MatchScreen$MatchScreenState$40 outer, int playerIndex, int tileIndex, int amount) {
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
        outer.state.players[playerIndex].modifyGold(tileIndex, amount);
    }

}
