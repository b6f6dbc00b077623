package com.jalrilin.kd.server.bot.ai;

import com.jalrilin.kd.server.match.MatchActions;

/**
 * Represents an action performed by a bot that the AI has decided to play
 */
public interface BotAIAction {
    
    /**
     * Processes the action to be played by the bot
     * @param actions The wrapper allowing the AI action to utilise match manipulation functions
     * @throws Exception An exception is thrown if an error occurs
     */
    public void process(MatchActions actions) throws Exception;
    
}
