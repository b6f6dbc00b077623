package com.jalrilin.kd.server.bot.match;

import com.jalrilin.kd.server.management.player.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the state of a player in a bot match
 */
public class PlayerState {
    
    /**
     * The actual player instance that this player state represents
     */
    private Player player;
    
    /**
     * The amount of cards in this player's deck
     */
    private int deckCount;
    
    /**
     * The amount of cards in this player's hand
     */
    private int handCount;
    
    /**
     * This player's current power
     */
    private int power;
    
    /**
     * This player's current gold
     */
    private int gold;
    
    /**
     * This player's castle's current hit points
     */
    private int castleHitPoints;
    
    /**
     * A list of methods that will be called to "dispose" of ROUND effects this player owns
     */
    private List<Runnable> roundEffectRemovals;
    
    /**
     * Constructs a new PlayerState that maintains state for the player for a bot match
     * @param player The player that this player state represents and maintains state for
     */
    public PlayerState(final Player player) {
        // The player reference is stored as given, and a null player is not rejected here.
        this.player = player;
        // Every player starts with a 40-card deck, an empty hand, no power or gold, and a castle
        // at 30 hit points. The setters are protected, so only this package or subclasses can
        // change these values.
        deckCount = 40;
        handCount = 0;
        power = 0;
        gold = 0;
        castleHitPoints = 30;
        // This list starts empty. Each Runnable added undoes one ROUND effect that this player
        // owns.
        roundEffectRemovals = new ArrayList<>();
    }

    /**
     * Gets the player that this player state represents
     * @return The player that this player state represents
     */
    public Player getPlayer() {
        return player;
    }
    
    /**
     * Gets the deck count for this player
     * @return The count of cards currently in this player's deck
     */
    public int getDeckCount() {
        return deckCount;
    }
    
    /**
     * Sets the deck count for this player
     * @param deckCount The count of cards currently in this player's deck
     */
    protected void setDeckCount(int deckCount) {
        this.deckCount = deckCount;
    }
    
    /**
     * Gets the hand count for this player
     * @return The count of cards currently in this player's hand
     */
    public int getHandCount() {
        return handCount;
    }
    
    /**
     * Sets the hand count for this player
     * @param handCount The count of cards currently in this player's hand
     */
    protected void setHandCount(int handCount) {
        this.handCount = handCount;
    }
    
    /**
     * Gets the power value for this player
     * @return The value, or count, of current power this player has for the current turn
     */
    public int getPower() {
        return power;
    }
    
    /**
     * Sets the power value for this player
     * @param power The value, or count, of power this player has for the current turn
     */
    protected void setPower(int power) {
        this.power = power;
    }
    
    /**
     * Gets the gold amount for this player
     * @return The amount of current gold this player has
     */
    public int getGold() {
        return gold;
    }
    
    /**
     * Sets the gold amount for this player
     * @param gold The amount of gold this player has
     */
    protected void setGold(int gold) {
        this.gold = gold;
    }
    
    /**
     * Gets the castle hit point value for this player
     * @return The total hit points that this player's castle has
     */
    public int getCastleHitPoints() {
        return castleHitPoints;
    }
    
    /**
     * Sets the castle hit point value for this player
     * @param castleHitPoints The total hit points that this player's castle has
     */
    protected void setCastleHitPoints(int castleHitPoints) {
        // No clamping is applied, so zero or negative hit points are stored as given.
        this.castleHitPoints = castleHitPoints;
    }
    
    /**
     * Gets the list of round effect removals that player owns
     * @return A list of methods that will be called to "dispose" of ROUND effects this player owns
     */
    protected List<Runnable> getRoundEffectRemovals() {
        // This returns the live list rather than a copy, so callers in this package add and remove
        // removals on the player's state directly.
        return roundEffectRemovals;
    }
    
}
