/*
 * Callback that applies the heal to the unit captured when the action ran, not to whatever unit is
 * on the tile by then.
 */
package com.jalrilin.kd.client.ui.screen.match;

class HealUnitCallback implements Runnable
{
	final HealUnitAction action;
	
	private final MatchScreen.MatchScreenState.UnitState unit;
	private final int amount;
	
	HealUnitCallback(final HealUnitAction action,final MatchScreen.MatchScreenState.UnitState unit,final int amount)
	{
		this.action=action;
		
		this.unit=unit;
		this.amount=amount;
	}
	
	@Override
	public void run()
	{
		unit.onHeal(amount);
	}
}
