package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;

/**
 * Skipped for dead units. Subtracts the support base damage that was added when the effect
 * applied.
 */
class UndoSupportDamageBonus implements Runnable {
	private final UnitState unit;
	private final int damage;

	UndoSupportDamageBonus(UnitState unit, int damage) {
		this.unit = unit;
		this.damage = damage;
	}

	@Override
	public void run() {
		if (unit.getRemainingHealth() > 0) {
			unit.setSupportDamageBonus(unit.getSupportDamageBonus() - damage);
			unit.resetSupportEntity();
		}
	}
}
