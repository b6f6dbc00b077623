package com.jalrilin.kd.server.bot.match;

import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.SupportProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the state of a unit in a bot match
 */
public final class UnitState {
    
    /**
     * The index of the player that this unit belongs to
     */
    private int playerIndex;
    
    /**
     * The army properties of this unit's card
     */
    private ArmyProperties armyProperties;
    
    /**
     * The properties of this unit's support if it has one attached
     */
    private SupportProperties supportProperties;
    
    /**
     * The card that represents this unit
     */
    private Card card;
    
    /**
     * The card that represents this units support. This may be null if no support is attached
     */
    private Card support;
    
    /**
     * The number of turns this unit has been on the map
     */
    private int turnsOnMap;
    
    /**
     * The amount of health this unit has left
     */
    private int remainingHealth;
    
    /**
     * The bonus damage added to this unit
     */
    private int damageBonus;
    
    /**
     * The bonus damage added to this unit's support
     */
    private int supportDamageBonus;
    
    /**
     * The bonus health added to this unit
     */
    private int healthBonus;
    
    /**
     * The amount of extra moves this unit has remaining in the current turn
     */
    private int remainingMoves;
    
    /**
     * The maximum amount of moves this unit can have at one time, by default 50
     */
    private int maxMovesRemaining;
    
    /**
     * The factor that damage this unit deals will be affected by
     */
    private double damageDealtFactor;
    
    /**
     * The factor that damage this unit receives will be affected by
     */
    private double damageReceivedFactor;
    
    /**
     * A boolean flag indicating if this unit's support first strike status has been temporarily modified
     */
    private boolean supportFirstStrike;
    
    /**
     * A boolean flag indicating if this unit's support ignore PROTECTED status has been temporarily modified
     */
    private boolean supportIgnoreProtected;
    
    /**
     * A boolean flag indicating if this unit is WEBBED and cannot perform certain actions
     */
    private boolean webbed;
    
    /**
     * A boolean flag indicating if this a RESURGENCE unit
     */
    private boolean resurgence;
    
    /**
     * A boolean flag indicating if this unit is active on the map and can perform actions
     */
    private boolean active;
    
    /**
     * A list of traits this unit has. This is separate from this unit's card to allow for TEMPORARY trait projections from
     * various effects that can be easily removed. When a unit upgrades a card, the old card's traits are removed from this
     * list, and the new ones, along with the support's, are added instead
     */
    private List<Integer> traits;
    
    /**
     * The index of the tile that this unit is occupying, -1 if this unit is not on a tile
     */
    private int tileIndex;
    
    /**
     * Constructs a new UnitState that maintains state for a unit for a bot match
     * @param playerIndex The index of the player that this unit belongs to
     * @param card The card that represents this unit
     */
    public UnitState(final int playerIndex, final Card card) {
        this.playerIndex = playerIndex;
        this.card = card;
        // The card must carry army properties, because a card with any other properties type makes
        // this cast throw ClassCastException.
        armyProperties = (ArmyProperties) card.castProperties();
        // Both factors start at 1.0, the neutral value for a multiplier.
        damageDealtFactor = 1.0;
        damageReceivedFactor = 1.0;
        // Starting health is the card's base health only. healthBonus is still 0 here and is
        // folded in only by upgrade.
        remainingHealth = armyProperties.getStatistics().getHealth();
        // The card's trait list is copied, so temporary traits can be added to and removed from
        // this unit without touching the card.
        traits = new ArrayList<>(armyProperties.getTraits().getTraits());
        resurgence = false;
        active = true;
        turnsOnMap = 0;
        // -1 means the unit is on no tile until TileState.setUnit places it.
        tileIndex = -1;
        // Cards of type 1 get 2 moves, or 3 with trait 6; other types get none
        remainingMoves = card.getType() == 1 ? (traits.contains(6) ? 3 : 2) : 0;
        // The cap is only stored; nothing in this class limits remainingMoves by it.
        maxMovesRemaining = 50;
    }

    /**
     * Gets the index of the player that this unit belongs to
     * @return The index of the player that this unit belongs to
     */
    public int getPlayerIndex() {
        return playerIndex;
    }
    
    /**
     * Sets the index of the player that this unit belongs to
     * @param playerIndex The index of the player that this unit belongs to
     */
    protected void setPlayerIndex(int playerIndex) {
        this.playerIndex = playerIndex;
    }

    /**
     * Gets the index of the tile that this unit is occupying, -1 if this unit is not on a tile
     * @return The index of the tile that this unit is occupying, -1 if this unit is not on a tile
     */
    public int getTileIndex() {
        return tileIndex;
    }

    /**
     * Gets the number of turns this unit has been on the map
     * @return The number of turns this unit has been on the map
     */
    public int getTurnsOnMap() {
        return turnsOnMap;
    }

    /**
     * Sets the number of turns this unit has been on the map
     * @param turnsOnMap The number of turns this unit has been on the map
     */
    protected void setTurnsOnMap(int turnsOnMap) {
        this.turnsOnMap = turnsOnMap;
    }

    /**
     * Determines if this unit is WEBBED or not
     * @return True if this unit is WEBBED, false if not
     */
    public boolean isWebbed() {
        return webbed;
    }

    /**
     * Sets the flag indicating if this unit is WEBBED or not
     * @param webbed True if this unit is WEBBED, false if not
     */
    protected void setWebbed(boolean webbed) {
        this.webbed = webbed;
    }

    /**
     * Gets the card that represents this unit
     * @return The card that represents this unit
     */
    public Card getCard() {
        return card;
    }

    /**
     * Gets the card that represents this units support, if no support is attached this will be null
     * @return The card that represents this units support, if no support is attached this will be null
     */
    public Card getSupport() {
        return support;
    }

    /**
     * Gets the army properties of this unit's card
     * @return The army properties of this unit's card
     */
    public ArmyProperties getArmyProperties() {
        return armyProperties;
    }

    /**
     * Gets the properties of this unit's support if it has one attached, null otherwise
     * @return The properties of this unit's support if it has one attached, null otherwise
     */
    public SupportProperties getSupportProperties() {
        return supportProperties;
    }

    /**
     * Gets the bonus damage added to this unit
     * @return The bonus damage added to this unit
     */
    public int getDamageBonus() {
        return damageBonus;
    }

    /**
     * Gets the bonus damage added to this unit's support
     * @return The bonus damage added to this unit's support
     */
    public int getSupportDamageBonus() {
        return supportDamageBonus;
    }

    /**
     * Gets the bonus health added to this unit
     * @return The bonus health added to this unit
     */
    public int getHealthBonus() {
        return healthBonus;
    }

    /**
     * Gets the factor that damage this unit deals will be affected by
     * @return The factor that damage this unit deals will be affected by
     */
    public double getDamageDealtFactor() {
        return damageDealtFactor;
    }

    /**
     * Gets the factor that damage this unit receives will be affected by
     * @return The factor that damage this unit receives will be affected by
     */
    public double getDamageReceivedFactor() {
        return damageReceivedFactor;
    }

    /**
     * Gets the boolean flag indicating if this unit's support first strike status has been temporarily modified
     * @return The boolean flag indicating if this unit's support first strike status has been temporarily modified
     */
    public boolean isSupportFirstStrike() {
        return supportFirstStrike;
    }

    /**
     * Sets the boolean flag indicating if this unit's support first strike status has been temporarily modified
     * @param supportFirstStrike The boolean flag indicating if this unit's support first strike status has been temporarily modified
     */
    protected void setSupportFirstStrike(boolean supportFirstStrike) {
        this.supportFirstStrike = supportFirstStrike;
    }

    /**
     * Gets the boolean flag indicating if this unit's support ignore PROTECTED status has been temporarily modified
     * @return The boolean flag indicating if this unit's support ignore PROTECTED status has been temporarily modified
     */
    public boolean isSupportIgnoreProtected() {
        return supportIgnoreProtected;
    }

    /**
     * Sets the boolean flag indicating if this unit's support ignore PROTECTED status has been temporarily modified
     * @param supportIgnoreProtected The boolean flag indicating if this unit's support ignore PROTECTED status has been temporarily modified
     */
    protected void setSupportIgnoreProtected(boolean supportIgnoreProtected) {
        this.supportIgnoreProtected = supportIgnoreProtected;
    }

    /**
     * Determines if this unit is a RESURGENCE unit
     * @return True if this unit is a RESURGENCE unit, false if not
     */
    public boolean isResurgence() {
        return resurgence;
    }

    /**
     * Gets the amount of health this unit has left
     * @return The amount of health this unit has left
     */
    public int getRemainingHealth() {
        return remainingHealth;
    }

    /**
     * Gets the amount of extra moves this unit has remaining in the current turn
     * @return The amount of extra moves this unit has remaining in the current turn
     */
    public int getRemainingMoves() {
        return remainingMoves;
    }

    /**
     * Gets a list of traits this unit has. This is separate from this unit's card to allow for TEMPORARY trait projections from
     * various effects that can be easily removed. When a unit upgrades a card, the old card's traits are removed from this
     * list, and the new ones, along with the support's, are added instead
     * @return A list of traits this unit has
     */
    public List<Integer> getTraits() {
        // This returns the live list, so effects project and remove temporary traits by editing it
        // directly. Duplicates are allowed, for example the same trait on both card and support.
        return traits;
    }

    /**
     * Gets the maximum amount of moves this unit can have at one time, by default 50
     * @return The maximum amount of moves this unit can have at one time, by default 50
     */
    protected int getMaxMovesRemaining() {
        return maxMovesRemaining;
    }

    /**
     * Sets the maximum amount of moves this unit can have at one time, by default 50
     * @param maxMoves The maximum amount of moves this unit can have at one time, by default 50
     */
    protected void setMaxMovesRemaining(int maxMoves) {
        maxMovesRemaining = maxMoves;
    }
    
    /**
     * Sets the tile index that this unit is occupying, -1 if this unit is not on a tile
     * @param tileIndex The tile index that this unit is occupying, -1 if this unit is not on a tile
     */
    protected void setTileIndex(int tileIndex) {
        this.tileIndex = tileIndex;
    }
    
    /**
     * Sets the card that is attached to this unit as support and, if it is not null, adds its traits to the unit,
     * except traits 3 and 10
     * @param support The new support for the unit
     */
    protected void setSupport(Card support) {
        // Replacing the support appends the new support's traits without removing those of a
        // previous support.
        this.support = support;
        if(support != null) {
            supportProperties = (SupportProperties)support.castProperties();
            for(int supportTrait : supportProperties.getTraits().getTraits()) {
                // Traits 3 and 10 are never copied from a support. upgrade applies the same
                // filter, and the two must stay in step.
                if(supportTrait == 3 || supportTrait == 10) {
                    continue;
                }
                traits.add(supportTrait);
            }
        }
    }
    
    /**
     * Sets the bonus damage added to this unit
     * @param damageBonus The bonus damage added to this unit
     */
    protected void setDamageBonus(int damageBonus) {
        this.damageBonus = damageBonus;
    }

    /**
     * Sets the bonus damage added to this unit's support
     * @param supportDamageBonus The bonus damage added to this unit's support
     */
    protected void setSupportDamageBonus(int supportDamageBonus) {
        this.supportDamageBonus = supportDamageBonus;
    }

    /**
     * Sets the bonus health added to this unit
     * @param healthBonus The bonus health added to this unit
     */
    protected void setHealthBonus(int healthBonus) {
        this.healthBonus = healthBonus;
    }

    /**
     * Sets the factor that damage this unit deals will be affected by
     * @param damageDealtFactor The factor that damage this unit deals will be affected by
     */
    protected void setDamageDealtFactor(double damageDealtFactor) {
        this.damageDealtFactor = damageDealtFactor;
    }

    /**
     * Sets the factor that damage this unit receives will be affected by
     * @param damageReceivedFactor The factor that damage this unit receives will be affected by
     */
    protected void setDamageReceivedFactor(double damageReceivedFactor) {
        this.damageReceivedFactor = damageReceivedFactor;
    }

    /**
     * Sets the amount of health this unit has left
     * @param remainingHealth The amount of health this unit has left
     */
    protected void setRemainingHealth(int remainingHealth) {
        this.remainingHealth = remainingHealth;
    }
    
    /**
     * Sets the amount of extra moves this unit has remaining in the current turn
     * @param remainingMoves The amount of extra moves this unit has remaining in the current turn
     */
    protected void setRemainingMoves(int remainingMoves) {
        this.remainingMoves = remainingMoves;
    }

    /**
     * Upgrades the card on this unit, removes the old card's traits and adds the new one's along
     * with the support's, if it exists
     * @param card The new card that is being upgraded to
     */
    protected void upgrade(Card card) {
        // removeAll drops every occurrence of each old card trait, including copies contributed by
        // the support or by temporary effects. This is why those support traits are added again
        // below.
        final ArmyProperties oldProperties = armyProperties;
        traits.removeAll(armyProperties.getTraits().getTraits());
        this.card = card;
        // The new card must also carry army properties, or this cast throws ClassCastException. If
        // it does, the traits have already been removed and the card replaced, leaving the unit
        // half-upgraded.
        armyProperties = (ArmyProperties) card.castProperties();
        traits.addAll(armyProperties.getTraits().getTraits());
        if(supportProperties != null) {
            for(int supportTrait : supportProperties.getTraits().getTraits()) {
                if(supportTrait == 3 || supportTrait == 10 || !oldProperties.getTraits().getTraits().contains(supportTrait)) {
                    continue;
                }
                traits.add(supportTrait);
            }
        }
        // Upgrading restores full health for the new card plus healthBonus, discarding any damage
        // taken. For example, base health 5 with a bonus of 2 gives 7, whatever the health was
        // before. Damage bonuses, factors and remaining moves carry over unchanged.
        remainingHealth = armyProperties.getStatistics().getHealth() + healthBonus;
    }

    /**
     * Determines if this unit is active on the map and can perform actions
     * @return True if this unit is active on the map, false if not
     */
    public boolean isActive() {
        // A unit counts as active only while its flag is set and its health is above zero. A unit
        // at 0 or less therefore reads inactive even after setActive(true).
        return active && remainingHealth > 0;
    }
    
    /**
     * Sets the flag indicating if this unit is active on the map and can perform actions
     * @param active True if this unit is active on the map
     */
    protected void setActive(boolean active) {
        this.active = active;
    }
    
}
