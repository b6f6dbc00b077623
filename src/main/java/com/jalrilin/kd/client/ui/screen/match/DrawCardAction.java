/*
 * Queued game action that draws a card for one player. When the graphics context uses transient
 * card memory, it first makes sure the card's data and art are loaded, then passes the id to that
 * player's state.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;

class DrawCardAction implements Runnable {

    final MatchEventListener outer;

    private final String cardId;

    private final int playerIndex;

    DrawCardAction (MatchEventListener outer, String cardId, int playerIndex) {
        this.outer = outer;
        this.cardId = cardId;
        this.playerIndex = playerIndex;
    }

    @Override
    public void run () {
        // Loading is skipped for a null or empty id and for cards that are already loaded.
        if (outer.state.graphicsContext.usesTransientCardMemory() && cardId != null && !cardId.isEmpty()) {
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
        outer.state.uiContext.log("[PROCESSING ACTION] drawCard: " + playerIndex + ", " + cardId);
        outer.state.players[playerIndex].drawCard(cardId);
    }

}
