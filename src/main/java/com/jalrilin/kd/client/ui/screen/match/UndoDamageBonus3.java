package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;

/**
 * Round-effect removal that takes back a +3 damage bonus and refreshes the unit entity, but only
 * while the unit has health left.
 */
class UndoDamageBonus3 implements Runnable {
	private final UnitState unit;

	UndoDamageBonus3(UnitState unit) {
		this.unit = unit;
	}

	@Override
	public void run() {
		if (unit.getRemainingHealth() > 0) {
			unit.setDamageBonus(unit.getDamageBonus() - 3);
			unit.resetUnitEntity();
		}
	}
}
