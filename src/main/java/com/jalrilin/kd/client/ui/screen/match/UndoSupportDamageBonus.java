package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;

/**
 * Skipped for dead units. Subtracts the support base damage, reading its current value at undo
 * time.
 */
class UndoSupportDamageBonus implements Runnable {
	private final UnitState unit;

	UndoSupportDamageBonus(UnitState unit) {
		this.unit = unit;
	}

	@Override
	public void run() {
		if (unit.getRemainingHealth() > 0) {
			unit.setSupportDamageBonus(unit.getSupportDamageBonus() - unit.getSupportProperties().getStatistics().getDamage());
			unit.resetSupportEntity();
		}
	}
}
