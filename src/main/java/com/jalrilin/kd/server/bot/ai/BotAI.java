package com.jalrilin.kd.server.bot.ai;

/**
 * Represents a skeletal implementation of a bot AI.
 * A bot AI instance is used to create match instances, which maintain state for a match for that AI
 */
public interface BotAI {
    
    /**
     * Constructs a new match instance
     * @return The new match instance for this AI
     */
    public BotAIMatchInstance createMatchInstance();
    
    /**
     * Initialises the AI
     * @throws Exception An exception is thrown if an error occurs during initialisation
     */
    public void initialise() throws Exception;
    
}
