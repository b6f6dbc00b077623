/*
 * Declares a public class with no fields, methods or supertypes beyond Object.
 */
package com.jalrilin.kd.server.bot.ai.basic;

public class StrategicBotAI {
    
}
