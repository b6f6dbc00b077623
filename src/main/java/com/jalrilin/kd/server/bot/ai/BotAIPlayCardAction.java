package com.jalrilin.kd.server.bot.ai;

import com.jalrilin.kd.server.match.MatchActions;

/**
 * Represents an action that plays a card from a specific index in a player's hand onto a tile
 */
public class BotAIPlayCardAction implements BotAIAction {
    
    /**
     * The index into the card list that this action will play
     */
    private int cardIndex;
    
    /**
     * The index of the tile this card will be played on
     */
    private int tileIndex;
    
    /**
     * Constructs a new PlayCardAction that will play a card at a specific index in a player's hand onto a tile
     * @param cardIndex The index into the card list that this action will play
     * @param tileIndex The index of the tile this card will be played on
     */
    public BotAIPlayCardAction(final int cardIndex, final int tileIndex) {
        // cardIndex is a position in the hand, not a card identity. It only refers to the intended
        // card if the hand is unchanged when the action is processed.
        this.cardIndex = cardIndex;
        this.tileIndex = tileIndex;
    }
    
    /**
     * Processes the action of playing a card on a tile
     * @param actions The interface allowing access into certain match functions from the AI
     * @throws Exception An exception is thrown if an exception occurs processing the action
     */
    @Override
    public void process(MatchActions actions) throws Exception {
        // Both indices are passed through to the match unchanged.
        actions.playCard(cardIndex, tileIndex);
    }
    
}
