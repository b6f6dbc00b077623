/*
 * Removal for the "cannot deal damage" round effect: if the unit has health left, sets its
 * damage-dealt factor back to 1 and refreshes its unit and support entities.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;

class ResetDamageDealtFactor implements Runnable {
	private final UnitState unit;

	ResetDamageDealtFactor(UnitState unit) {
		this.unit = unit;
	}

	@Override
	public void run() {
		if (unit.getRemainingHealth() > 0) {
			unit.setDamageDealtFactor(1);
			unit.resetUnitEntity();
			unit.resetSupportEntity();
		}
	}
}
