/*
 * Timed engine event that, when it expires, resolves one exchange of damage between two units. It
 * first writes a combat entry to the game log. Then, for each side that is not webbed, it plays a
 * combat sound and the hit animation on the opposing unit. MutualDamageTask creates it with the
 * action wait time as its duration, so the log entry and animations appear only after that delay.
 * The support flag switches the figures logged for both units from their army card to their
 * support card.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;
import com.jalrilin.photon.TimedEngineEvent;

import java.util.ArrayList;

class MutualDamageEvent extends TimedEngineEvent
{

    final MutualDamageTask outer;
    /**
     * Unit on tileIndexA. It strikes unitB unless it is webbed.
     */
    private final UnitState unitA;
    private final boolean   support;
    /**
     * Damage unitA receives. It is logged on A's entry and animated on A when B strikes.
     */
    private final int       damageToA;
    private final UnitState unitB;
    private final int       damageToB;
    private final int       tileIndexA;
    private final int       tileIndexB;

    MutualDamageEvent(final MutualDamageTask outer, final long duration, final int count, final UnitState unitA, final boolean support, final int damageToA, final UnitState unitB, final int damageToB, final int tileIndexA, final int tileIndexB)
    {
        super(duration, count);
        this.outer = outer;
        this.unitA = unitA;
        this.support = support;
        this.damageToA = damageToA;
        this.unitB = unitB;
        this.damageToB = damageToB;
        this.tileIndexA = tileIndexA;
        this.tileIndexB = tileIndexB;
    }

    /**
     * Nothing happens per invocation; all of the work is done once in onExpiry.
     */
    public void onInvocation()
    {
    }

    public void onExpiry()
    {
        // UnitDestroyedTask reads lastPlayedCardArt to decide on an instant vanquish animation, so
        // clearing it here keeps a card's art from applying to this combat.
        this.outer.outer.state.lastPlayedCard = null;
        this.outer.outer.state.lastPlayedCardArt = null;

        // Each side's logged damage is its support statistic plus support bonus when support is
        // set. Otherwise it is army damage plus bonus times the damage-dealt factor, rounded up;
        // for example, (3 + 1) * 1.5 = 6. Support entries log 0 for health and health bonus. The
        // traits are copied into a new ArrayList, so the log entry is unaffected by later trait
        // changes.
        this.outer.outer.state.events.add(MatchScreen.GameLogEvent
                .combat(this.unitA.getPlayerIndex(), new MatchScreen.GameLogEvent.Unit[] { new MatchScreen.GameLogEvent.Unit(this.support ? this.unitA.getSupport() : this.unitA.getCard(), this.support ? this.unitA.getSupportProperties().getStatistics()
                        .getDamage() + this.unitA.getSupportDamageBonus() : (int) Math
                        .ceil((this.unitA.getArmyProperties().getStatistics().getDamage() + this.unitA.getDamageBonus()) * this.unitA.getDamageDealtFactor()), this.support ? this.unitA
                        .getSupportDamageBonus() : this.unitA.getDamageBonus(), this.support ? 0 : this.unitA.getRemainingHealth(), this.support ? 0 : this.unitA.getHealthBonus(), this.damageToA, new ArrayList<>(this.unitA
                        .getTraits())), new MatchScreen.GameLogEvent.Unit(this.support ? this.unitB.getSupport() : this.unitB.getCard(), this.support ? this.unitB.getSupportProperties().getStatistics()
                                                                                                                                                        .getDamage() + this.unitB.getSupportDamageBonus() : (int) Math
                        .ceil((this.unitB.getArmyProperties().getStatistics().getDamage() + this.unitB.getDamageBonus()) * this.unitB.getDamageDealtFactor()), this.support ? this.unitB
                        .getSupportDamageBonus() : this.unitB.getDamageBonus(), this.support ? 0 : this.unitB.getRemainingHealth(), this.support ? 0 : this.unitB.getHealthBonus(), this.damageToB, new ArrayList<>(this.unitB
                        .getTraits())) }));

        // A webbed unit A does not strike, so B gets no sound and no hit animation.
        if (!this.unitA.isWebbed())
        {
            // In support combat, A's support sound plays; otherwise the struck unit B's own combat
            // sound plays, passed together with the damage B takes.
            final int combatSound = this.support ? this.unitA.getSupportCombatSound() : this.unitB.getCombatSound();
            this.outer.outer.state.playCombatSound(combatSound, this.damageToB);
            // The hit on B is animated from A's tile.
            this.outer.outer.animateUnitAttacked(this.unitB, this.damageToB, this.tileIndexA, this.support, true);
        }
        // Mirrors the block above with the roles swapped. Each side is checked on its own, so
        // both, one or neither unit may strike.
        if (!this.unitB.isWebbed())
        {
            // In support combat, B's support sound plays; otherwise A's own combat sound plays.
            final int combatSound = this.support ? this.unitB.getSupportCombatSound() : this.unitA.getCombatSound();
            this.outer.outer.state.playCombatSound(combatSound, this.damageToA);
            this.outer.outer.animateUnitAttacked(this.unitA, this.damageToA, this.tileIndexB, this.support, true);
        }
    }
}
