/*
 * Deferred step that UnitDamageEvent passes to onGameActionResolved for damage with no source
 * tile. It writes a unit damage log entry and then applies the damage to the unit.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;

import java.util.ArrayList;

class UnitDamageLogTask implements Runnable
{
    final UnitDamageEvent outer;

    private final UnitState unit;
    private final int       damage;

    UnitDamageLogTask(final UnitDamageEvent outer, final UnitState unit, final int damage)
    {
        this.outer = outer;
        this.unit = unit;
        this.damage = damage;
    }

    public void run()
    {
        // Logged damage is army damage plus bonus times the damage-dealt factor, rounded up; for
        // example, (2 + 1) * 1.2 = 3.6 logs as 4. The health figures are read before the hit.
        this.outer.outer.outer.state.events.add(MatchScreen.GameLogEvent.unitDamage(this.unit.getPlayerIndex(), new MatchScreen.GameLogEvent.Unit(this.unit.getCard(), (int) Math
                .ceil((this.unit.getArmyProperties().getStatistics().getDamage() + this.unit.getDamageBonus()) * this.unit.getDamageDealtFactor()), this.unit.getDamageBonus(), this.unit.getRemainingHealth(), this.unit
                                                                                                                                                                               .getHealthBonus(), this.damage, new ArrayList<>(
                this.unit.getTraits()))));
        // Applied after logging, so the entry shows the state from before this damage.
        this.unit.onDamage(this.damage);
    }
}
