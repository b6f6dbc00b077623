package com.jalrilin.kd.server.bot.ai;

import com.jalrilin.kd.server.match.MatchActions;

/**
 * Represents an action that ends the player's turn
 */
public class BotAIEndTurnAction implements BotAIAction {
    
    /**
     * Processes the action of ending a player's turn
     * @param actions The interface allowing access into certain match functions from the AI
     * @throws Exception An exception is thrown if an exception occurs processing the action
     */
    @Override
    public void process(MatchActions actions) throws Exception {
        // This action has no fields, so processing it only asks the match to end the current turn.
        actions.endTurn();
    }
    
}
