/*
 * Runnable that starts a mutual damage exchange between the units on two tiles. It logs the
 * request, raises gameActionRunning and queues a MutualDamageEvent. That event does the logging,
 * sounds and animations when its timer expires.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;

class MutualDamageTask implements Runnable
{
    final MatchEventListener outer;

    private final int     tileIndexA;
    private final int     tileIndexB;
    /**
     * Damage dealt to the unit on tileIndexA. damageToB is the damage dealt to the unit on
     * tileIndexB.
     */
    private final int     damageToA;
    private final int     damageToB;
    /**
     * Passed through to the event. It selects support figures and sounds instead of army ones.
     */
    private final boolean support;

    MutualDamageTask(final MatchEventListener outer, final int tileIndexA, final int tileIndexB, final int damageToA, final int damageToB, final boolean support)
    {
        this.outer = outer;
        this.tileIndexA = tileIndexA;
        this.tileIndexB = tileIndexB;
        this.damageToA = damageToA;
        this.damageToB = damageToB;
        this.support = support;
    }

    @Override
    public void run()
    {
        // The units are looked up when the task runs, not when it is built, so they match the
        // tiles at the moment it executes.
        final UnitState unitA = this.outer.state.tiles.get(this.tileIndexA).getUnit();
        final UnitState unitB = this.outer.state.tiles.get(this.tileIndexB).getUnit();

        this.outer.state.uiContext.log("[PROCESSING ACTION] onUnitsMutuallyDamaged: " + this.tileIndexA + ", " + this.tileIndexB + ", " + this.damageToA + ", " + this.damageToB + ", " + this.support);
        // The flag is raised before the event is queued, and nothing in this task or in
        // MutualDamageEvent lowers it.
        this.outer.state.gameActionRunning = true;

        final MutualDamageEvent event;

        // A wait time of zero or less is replaced by 1, so the event always gets a positive
        // duration. For example, 0 becomes 1 while 400 stays 400.
        this.outer.state.graphicsContext.getEngine().addEngineEvent(event = new MutualDamageEvent(this, this.outer.state.actionWaitTime <= 0L ? 1L : this.outer.state.actionWaitTime, 1, unitA,
                                                                                                   this.support,
                                                                                                   this.damageToA,
                                                                                                   unitB,
                                                                                                   this.damageToB,
                                                                                                   this.tileIndexA,
                                                                                                   this.tileIndexB));
    }
}
