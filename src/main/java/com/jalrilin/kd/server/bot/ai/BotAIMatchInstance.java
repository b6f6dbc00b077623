package com.jalrilin.kd.server.bot.ai;

import com.jalrilin.kd.server.bot.match.BotMatchState;

/**
 * Represents an instance of a bot AI inside of a match
 */
public interface BotAIMatchInstance {
    
    /**
     * Processes and returns the next action for this player, if there is one
     * @return The action the bot should play next
     * @throws Exception An exception is thrown if an error occurs processing the move
     */
    public BotAIAction getNextAction() throws Exception;
    
    /**
     * Disposes all resources used by the AI for this instance
     */
    public void dispose();
    
    /**
     * Determines whether or not the AI should redraw
     * @return True to redraw, false to not redraw
     */
    public boolean shouldRedraw();
    
    /**
     * Notifies the match instance that the game has started
     * @param playerIndex The index into the players which this player instance represents for the match
     * @param matchState The match state that the AI should be notified to use
     */
    public void onGameStarted(final int playerIndex, final BotMatchState matchState);
    
    /**
     * Notifies the match instance that a turn has started
     */
    public void onTurnStarted();
    
}
