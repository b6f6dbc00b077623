/*
 * Removal for the "cannot be damaged" round effect: if the unit has health left, sets its
 * damage-received factor back to 1 and refreshes its unit entity.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;

class ResetDamageReceivedFactor implements Runnable {
	private final UnitState unit;

	ResetDamageReceivedFactor(UnitState unit) {
		this.unit = unit;
	}

	@Override
	public void run() {
		if (unit.getRemainingHealth() > 0) {
			unit.setDamageReceivedFactor(1);
			unit.resetUnitEntity();
		}
	}
}
