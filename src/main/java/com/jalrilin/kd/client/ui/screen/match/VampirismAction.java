/*
 * Grants a unit permanent +1 damage and +1 health, logs the change, calls onHeal with its new
 * maximum health and clears gameActionRunning. There is no try block here, so an exception
 * propagates to whoever runs this action.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.GameLogEvent;
import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState;
import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;

import java.util.ArrayList;

class VampirismAction implements Runnable {

	private final MatchScreenState matchState;
	private final int tileIndex;

	VampirismAction(MatchScreenState matchState, int tileIndex) {
		this.matchState = matchState;
		this.tileIndex = tileIndex;
	}

	@Override
	public void run() {
		UnitState unit = matchState.tiles.get(tileIndex).getUnit();
		unit.getPermanentEffectDescriptionList().add("Vampirism: +1 damage and +1 health");
		// Logged before the bonuses change, so the snapshot shows the old stats alongside
		// increases of 1 damage and 1 health.
		matchState.events.add(GameLogEvent.statIncrease(unit.getPlayerIndex(),
				new GameLogEvent.Unit(unit.getCard(),
						(int) Math.ceil((unit.getArmyProperties().getStatistics().getDamage() + unit.getDamageBonus()) * unit.getDamageDealtFactor()),
						unit.getDamageBonus(), unit.getRemainingHealth(), unit.getHealthBonus(), 0, new ArrayList<>(unit.getTraits())),
				1, 1));
		unit.setDamageBonus(unit.getDamageBonus() + 1);
		unit.setHealthBonus(unit.getHealthBonus() + 1);
		// Logged after the bonuses change, with maximum health as base plus bonus: base 4 with a
		// bonus that went from 0 to 1 gives 5.
		matchState.events.add(GameLogEvent.unitHealed(unit.getPlayerIndex(),
				new GameLogEvent.Unit(unit.getCard(),
						(int) Math.ceil((unit.getArmyProperties().getStatistics().getDamage() + unit.getDamageBonus()) * unit.getDamageDealtFactor()),
						unit.getDamageBonus(), unit.getRemainingHealth(), unit.getHealthBonus(),
						unit.getArmyProperties().getStatistics().getHealth() + unit.getHealthBonus(), new ArrayList<>(unit.getTraits()))));
		// Passes the same maximum logged above to onHeal, so the heal matches the logged event.
		unit.onHeal(unit.getArmyProperties().getStatistics().getHealth() + unit.getHealthBonus());
		matchState.gameActionRunning = false;
	}

}
