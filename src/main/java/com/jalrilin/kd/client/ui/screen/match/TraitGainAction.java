/*
 * Adds a trait to the unit on a tile, restarts its trait animations and logs a trait-gain event
 * with a snapshot of the unit. It then reports the action resolved above the unit; errors go to
 * uiContext.onError.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.GameLogEvent;
import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState;
import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;

import java.util.ArrayList;

import org.lwjgl.util.vector.Vector3f;

class TraitGainAction implements Runnable {

	private final MatchScreenState matchState;
	private final int tileIndex;
	private final int trait;

	TraitGainAction(MatchScreenState matchState, int tileIndex, int trait) {
		this.matchState = matchState;
		this.tileIndex = tileIndex;
		this.trait = trait;
	}

	@Override
	public void run() {
		try {
			UnitState unit = matchState.tiles.get(tileIndex).getUnit();
			unit.getTraits().add(trait);
			unit.resetTraitAnimations();
			// Logged damage is ceil((base + bonus) * dealt factor): base 3, bonus 1 and factor 0.5
			// give 2. The trait list is copied into a new ArrayList, so later trait changes don't
			// alter the logged event.
			matchState.events.add(GameLogEvent.traitGain(unit.getPlayerIndex(), new GameLogEvent.Unit(unit.getCard(),
					(int) Math.ceil((unit.getArmyProperties().getStatistics().getDamage() + unit.getDamageBonus()) * unit.getDamageDealtFactor()),
					unit.getDamageBonus(), unit.getRemainingHealth(), unit.getHealthBonus(), 0, new ArrayList<>(unit.getTraits())),
					trait));
			matchState.onGameActionResolved(true, new Vector3f(unit.getMapLocation().getX(), unit.getMapLocation().getY() + 0.1f, unit.getMapLocation().getZ()), unit,
					null);
		} catch (Exception exception) {
			matchState.uiContext.onError(exception);
		}
	}

}
