/*
 * Queued game action that applies one player's discard. It logs the action, adds a card-discarded
 * entry to the match event list, then has that player's state remove the card at cardIndex as a
 * discard.
 */
package com.jalrilin.kd.client.ui.screen.match;

class DiscardCardAction implements Runnable {

    final MatchEventListener outer;

    private final int playerIndex;

    private final int cardIndex;

    private final String card;

    DiscardCardAction (MatchEventListener outer, int playerIndex, int cardIndex, String card) {
        this.outer = outer;
        this.playerIndex = playerIndex;
        this.cardIndex = cardIndex;
        this.card = card;
    }

    @Override
    public void run () {
        outer.state.uiContext.log("[PROCESSING ACTION] onPlayerDiscardCard: " + playerIndex + ", " + cardIndex + ", " + card);
        outer.state.events.add(MatchScreen.GameLogEvent.cardDiscarded(playerIndex, card));
        outer.state.players[playerIndex].onCardPlayed(cardIndex, card, 0, true, false, 0L);
    }

}
