/*
 * Runnable that starts the display of damage to the unit on one tile. It logs the request and
 * raises gameActionRunning. It then looks up the target, plus the attacker for unit attacks, and
 * queues a UnitDamageEvent that does the work after the action wait time.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;

class UnitDamagedTask implements Runnable
{
    final MatchEventListener outer;

    private final int     tileIndex;
    private final int     damage;
    private final boolean fromUnit;
    /**
     * Tile the damage comes from, or -1 for none. It is only used to find an attacker when
     * fromUnit is set.
     */
    private final int     sourceTileIndex;
    private final boolean support;

    UnitDamagedTask(final MatchEventListener outer, final int tileIndex, final int damage, final boolean fromUnit, final int sourceTileIndex, final boolean support)
    {
        this.outer = outer;
        this.tileIndex = tileIndex;
        this.damage = damage;
        this.fromUnit = fromUnit;
        this.sourceTileIndex = sourceTileIndex;
        this.support = support;
    }

    public void run()
    {
        this.outer.state.uiContext.log("[PROCESSING ACTION] onUnitDamaged: " + this.tileIndex + ", " + this.damage + ", " + this.fromUnit + ", " + this.sourceTileIndex + ", " + this.support);
        // Raised before the event is queued. UnitDamageEvent lowers it only on some of its paths.
        this.outer.state.gameActionRunning = true;
        final UnitState unit = this.outer.state.tiles.get(this.tileIndex).getUnit();
        // The attacker is looked up only when fromUnit is set, because sourceTileIndex may be -1
        // otherwise.
        final UnitState sourceUnit = this.fromUnit ? this.outer.state.tiles.get(this.sourceTileIndex).getUnit() : null;
        final UnitDamageEvent event;
        // Wait times of zero or less become 1, so the event still gets a positive duration.
        // sourceTileIndex is passed on unchanged for the sound lookup and the castle check.
        this.outer.state.graphicsContext.getEngine().addEngineEvent(event = new UnitDamageEvent(this, this.outer.state.actionWaitTime <= 0L ? 1L : this.outer.state.actionWaitTime, 1, this.fromUnit, sourceUnit, this.support,
                                                                                                 unit, this.damage,
                                                                                                 this.sourceTileIndex));
    }
}
