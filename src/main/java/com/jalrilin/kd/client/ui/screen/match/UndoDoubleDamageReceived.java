package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;

/**
 * Round-effect removal that halves a living unit's damage-received factor, undoing one doubling (4
 * back to 2), and refreshes the unit entity.
 */
class UndoDoubleDamageReceived implements Runnable {
	private final UnitState unit;

	UndoDoubleDamageReceived(UnitState unit) {
		this.unit = unit;
	}

	@Override
	public void run() {
		if (unit.getRemainingHealth() > 0) {
			unit.setDamageReceivedFactor(unit.getDamageReceivedFactor() / 2d);
			unit.resetUnitEntity();
		}
	}
}
