package com.jalrilin.kd.server.bot.match;

/**
 * Represents a listener to a bot match that wants to know the outcome of the game 
 */
public interface BotMatchOutcomeListener {
    
    /**
     * Notifies the listener that the outcome of the match has been determined
     * @param playerWon A flag indicating if the player has won the game or not (false implies they lost)
     */
    public void onMatchOutcome(final boolean playerWon);
    
}
