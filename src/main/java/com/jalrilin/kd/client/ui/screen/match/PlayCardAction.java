/*
 * Queued game action that plays a player's card onto a tile. It makes sure the card is in
 * transient card memory and hides the local redraw button. It then schedules a timed event whose
 * expiry logs the play and updates the player's state, after a delay taken from actionWaitTime.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.photon.TimedEngineEvent;

class PlayCardAction implements Runnable {

    final MatchEventListener outer;

    private final String cardId;

    private final int playerIndex;

    private final int cardIndex;

    private final int tileIndex;

    PlayCardAction (MatchEventListener outer, String cardId, int playerIndex, int cardIndex, int tileIndex) {
        this.outer = outer;
        this.cardId = cardId;
        this.playerIndex = playerIndex;
        this.cardIndex = cardIndex;
        this.tileIndex = tileIndex;
    }

    @Override
    public void run () {
        if (outer.state.graphicsContext.usesTransientCardMemory()) {
            try {
                if (!outer.state.graphicsContext.getTransientCardMemoryManager().getLoadedCards().contains(cardId)) {
                    Card card = outer.state.services.getAssetService().get(Card.class, cardId);
                    CardArt cardArt = outer.state.services.getAssetService().get(CardArt.class, card.getArt());
                    outer.state.graphicsContext.getTransientCardMemoryManager().load(card, cardArt);
                }
            } catch (Exception ex) {
                outer.state.uiContext.onError(ex);
            }
        }
        // Only the local player's play removes the redraw button, from both the overlay and the
        // standard component list.
        if (playerIndex == outer.state.currentPlayerIndex) {
            if (outer.state.redrawOptionButton != null) {
                outer.state.overlayPanel.removeComponent(outer.state.redrawOptionButton);
                outer.state.standardUIComponents.remove(outer.state.redrawOptionButton);
            }
        }
        outer.state.uiContext.log("[PROCESSING ACTION] onPlayerPlayCard: " + playerIndex + ", " + cardIndex + ", " + cardId + ", " + tileIndex);
        // This keeps the frame loop from starting another action; this class never clears the flag
        // itself.
        outer.state.gameActionRunning = true;
        // The delay is actionWaitTime when positive, otherwise 1. For example, 400 gives 400,
        // while 0 or -20 gives 1.
        outer.state.graphicsContext.getEngine().addEngineEvent(new TimedEngineEvent((outer.state.actionWaitTime <= 0L)? 1L : outer.state.actionWaitTime, 1) {
            @Override
            public void onInvocation () {
            }

            @Override
            public void onExpiry () {
                outer.state.events.add(MatchScreen.GameLogEvent.cardPlayed(playerIndex, cardId));
                long timeToPlay = 0L;
                boolean playingCard = false;
                // Only the local player's in-progress play of this same card index counts as
                // playingCard. Its time is now minus the start time, at least 1: a play started
                // 800 ms ago gives 800, and one started in the same millisecond gives 1.
                if (outer.state.currentPlayerPlayingCard && outer.state.currentPlayerIndex == playerIndex && cardIndex == outer.state.currentPlayerPlayingCardIndex) {
                    outer.state.currentPlayerPlayingCard = false;
                    timeToPlay = Math.max(1L, System.currentTimeMillis() - outer.state.currentPlayerPlayingCardTime);
                    playingCard = true;
                }
                outer.state.players[playerIndex].onCardPlayed(cardIndex, cardId, tileIndex, false, playingCard, timeToPlay);
            }
        });
    }

}
