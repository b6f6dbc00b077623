/*
 * Deferred step that UnitDestroyedTask passes to onGameActionResolved. When run, it destroys the
 * captured unit, using the instant flag chosen from the last played card's art.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;

class UnitDestroyTask implements Runnable
{
    final UnitDestroyedTask outer;

    private final UnitState unit;
    private final boolean   instant;

    UnitDestroyTask(final UnitDestroyedTask outer, final UnitState unit, final boolean instant)
    {
        this.outer = outer;
        this.unit = unit;
        this.instant = instant;
    }

    public void run()
    {
        this.unit.onDestroy(this.instant);
    }
}
