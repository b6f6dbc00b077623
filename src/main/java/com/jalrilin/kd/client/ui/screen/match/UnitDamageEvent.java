/*
 * Timed engine event that resolves damage to one unit after the action wait time set by
 * UnitDamagedTask. Damage from another unit is logged as combat between both units, then shown
 * with a sound and a hit animation unless the attacker is webbed. Other damage is logged and
 * applied at once when it has a source tile. When it has no source tile, the damage is passed to
 * onGameActionResolved with a UnitDamageLogTask that does both. Only the webbed path and the
 * source-tile path lower gameActionRunning here.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;
import com.jalrilin.photon.TimedEngineEvent;

import java.util.ArrayList;

import org.lwjgl.util.vector.Vector3f;

class UnitDamageEvent extends TimedEngineEvent
{

    final UnitDamagedTask outer;
    /**
     * True when another unit is the attacker. UnitDamagedTask sets sourceUnit only in that case
     * and leaves it null otherwise.
     */
    private final boolean   fromUnit;
    private final UnitState sourceUnit;
    private final boolean   support;
    private final UnitState unit;
    private final int       damage;
    /**
     * Tile the damage comes from, or -1 when it has none. It is also compared against both
     * players' castle tiles.
     */
    private final int       sourceTileIndex;

    UnitDamageEvent(final UnitDamagedTask outer, final long duration, final int count, final boolean fromUnit, final UnitState sourceUnit, final boolean support, final UnitState unit, final int damage, final int sourceTileIndex)
    {
        super(duration, count);
        this.outer = outer;
        this.fromUnit = fromUnit;
        this.sourceUnit = sourceUnit;
        this.support = support;
        this.unit = unit;
        this.damage = damage;
        this.sourceTileIndex = sourceTileIndex;
    }

    /**
     * Nothing happens per invocation; all of the work is done once in onExpiry.
     */
    public void onInvocation()
    {
    }

    public void onExpiry()
    {
        if (this.fromUnit)
        {
            // The attacker's entry uses support figures when support is set and logs 0 damage
            // received. The target is always logged with its army figures and the damage taken;
            // for example, army damage 4 with bonus 0 and factor 1.0 logs 4.
            this.outer.outer.state.events.add(MatchScreen.GameLogEvent
                    .combat(this.sourceUnit.getPlayerIndex(), new MatchScreen.GameLogEvent.Unit[] { new MatchScreen.GameLogEvent.Unit(this.support ? this.sourceUnit.getSupport() : this.sourceUnit.getCard(), this.support ? this.sourceUnit
                            .getSupportProperties().getStatistics().getDamage() + this.sourceUnit.getSupportDamageBonus() : (int) Math
                            .ceil((this.sourceUnit.getArmyProperties().getStatistics().getDamage() + this.sourceUnit.getDamageBonus()) * this.sourceUnit.getDamageDealtFactor()), this.support ? this.sourceUnit
                            .getSupportDamageBonus() : this.sourceUnit.getDamageBonus(), this.support ? 0 : this.sourceUnit.getRemainingHealth(), this.support ? 0 : this.sourceUnit.getHealthBonus(), 0, new ArrayList<>(
                            this.sourceUnit.getTraits())), new MatchScreen.GameLogEvent.Unit(this.unit.getCard(), (int) Math
                            .ceil((this.unit.getArmyProperties().getStatistics().getDamage() + this.unit.getDamageBonus()) * this.unit.getDamageDealtFactor()), this.unit.getDamageBonus(), this.unit
                            .getRemainingHealth(), this.unit.getHealthBonus(), this.damage, new ArrayList<>(this.unit.getTraits())) }));
            // The last played card is cleared only on the unit-attack path. The other paths leave
            // it in place for UnitDestroyedTask to read.
            this.outer.outer.state.lastPlayedCard = null;
            this.outer.outer.state.lastPlayedCardArt = null;

            // A webbed attacker does not strike: no sound or animation plays, and the running flag
            // is lowered at once.
            if (this.sourceUnit.isWebbed())
            {
                this.outer.outer.state.gameActionRunning = false;
            }
            else
            {
                // The support sound is read from whichever unit is on the source tile at this
                // moment, not from sourceUnit. Without support, the target's own combat sound
                // plays.
                final int combatSound = this.support ? this.outer.outer.state.tiles.get(this.sourceTileIndex).getUnit().getSupportCombatSound() : this.unit.getCombatSound();
                this.outer.outer.state.playCombatSound(combatSound, this.damage);
                // On this branch the running flag is left set.
                this.outer.outer.animateUnitAttacked(this.unit, this.damage, this.sourceTileIndex, this.support, false);
            }
        }
        else
        {
            try
            {
                // With a known source tile, the damage is applied right away. With -1, it waits on
                // the game action resolver at the unit's location.
                if (this.sourceTileIndex != -1)
                {
                    // Damage coming from a castle tile is not logged
                    if (this.sourceTileIndex == this.outer.outer.state.players[0].castleTileIndex || this.sourceTileIndex == this.outer.outer.state.players[1].castleTileIndex)
                    {
                    }
                    else
                    {
                        // The figures are read before onDamage below, so the logged health is the
                        // value from before this hit.
                        this.outer.outer.state.events.add(MatchScreen.GameLogEvent.unitDamage(this.unit.getPlayerIndex(), new MatchScreen.GameLogEvent.Unit(this.unit.getCard(), (int) Math
                                .ceil((this.unit.getArmyProperties().getStatistics().getDamage() + this.unit.getDamageBonus()) * this.unit.getDamageDealtFactor()), this.unit.getDamageBonus(), this.unit
                                                                                                                                                                                        .getRemainingHealth(), this.unit.getHealthBonus(), this.damage, new ArrayList<>(
                                this.unit.getTraits()))));
                    }

                    // Applied after logging; swapping these steps would log the health after the
                    // damage.
                    this.unit.onDamage(this.damage);
                    this.outer.outer.state.gameActionRunning = false;
                }
                else
                {
                    // The resolver target is the unit's map location lifted 0.1 on Y; for example,
                    // (2, 0, 5) becomes (2, 0.1, 5). The UnitDamageLogTask that is passed in does
                    // the logging and the damage, and this branch leaves gameActionRunning set.
                    this.outer.outer.state.onGameActionResolved(true, new Vector3f(this.unit.getMapLocation().getX(), this.unit.getMapLocation().getY() + 0.1F, this.unit.getMapLocation().getZ()), null, new UnitDamageLogTask(this,
                                                                                                                                                                                                            this.unit,
                                                                                                                                                                                                            this.damage));
                }
            }
            catch (Exception ex)
            {
                // Errors on the non-unit branches are reported to the UI instead of thrown. The
                // combat branch has no such guard.
                this.outer.outer.state.uiContext.onError(ex);
            }
        }

    }
}
