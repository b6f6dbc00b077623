/*
 * Holds the data an army card carries beyond the shared card fields. A UnitStatistics and
 * UnitTraits pair is fixed at construction, and three integers for discard cost, card draw and
 * power gain can be changed later through setters. An instance is stored on a Card as its
 * CardProperties and read back with its type through Card.castProperties.
 */
package com.jalrilin.kd.asset.card;

import com.jalrilin.kd.unit.UnitStatistics;
import com.jalrilin.kd.unit.UnitTraits;

public class ArmyProperties implements CardProperties {
    
    private static final long serialVersionUID = 1L;
    
    private UnitStatistics statistics;
    
    private UnitTraits traits;

    private int discardCost;
    
    private int cardDraw;
    
    private int powerGain;
    
    /**
     * Leaves both references null and all three counts zero; only the public constructor fills
     * every field.
     */
    protected ArmyProperties() {
    }
    
    public ArmyProperties(final UnitStatistics statistics, final UnitTraits traits, final int discardCost, final int cardDraw, final int powerGain) {
        this.statistics = statistics;
        this.traits = traits;
        this.discardCost = discardCost;
        this.cardDraw = cardDraw;
        this.powerGain = powerGain;
    }
    
    public UnitStatistics getStatistics() {
        
        return statistics;
    }
    
    public UnitTraits getTraits() {
        
        return traits;
    }
    
    public int getDiscardCost() {
        
        return discardCost;
    }
    
    public void setDiscardCost(final int discardCost) {
        
        this.discardCost = discardCost;
    }
    
    public int getCardDraw() {
        
        return cardDraw;
    }
    
    public void setCardDraw(final int cardDraw) {
        
        this.cardDraw = cardDraw;
    }
    
    public int getPowerGain() {
        
        return powerGain;
    }
    
    public void setPowerGain(final int powerGain) {
        
        this.powerGain = powerGain;
    }
}
