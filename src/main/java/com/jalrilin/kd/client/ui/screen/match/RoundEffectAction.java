/*
 * Applies one temporary round effect, chosen by stateType, to the unit on a tile and adds its
 * description. When the effect changes stats, it queues the matching removal Runnable on the
 * player's round-effect removal list so the change can be reverted later. After the switch it
 * reports the action resolved just above the unit, and any exception goes to uiContext.onError.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState;
import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.PlayerState;
import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState.UnitState;

import org.lwjgl.util.vector.Vector3f;

class RoundEffectAction implements Runnable {

	private final MatchScreenState matchState;
	private final int tileIndex;
	private final int stateType;
	private final int playerIndex;
	private final String effectDescriptionPrefix;
	private final PlayerState playerState;

	RoundEffectAction(MatchScreenState matchState, int tileIndex, int stateType, int playerIndex, String effectDescriptionPrefix, PlayerState playerState) {
		this.matchState = matchState;
		this.tileIndex = tileIndex;
		this.stateType = stateType;
		this.playerIndex = playerIndex;
		this.effectDescriptionPrefix = effectDescriptionPrefix;
		this.playerState = playerState;
	}

	@Override
	public void run() {
		try {
			UnitState unit = matchState.tiles.get(tileIndex).getUnit();
			// Codes 6, 7 and 8 add flat damage; 2 and 3 double dealt or received damage; 1 and 0
			// zero them; 9 doubles support damage; 10 and 11 only add text. Any other code changes
			// nothing but still resolves.
			switch (stateType) {
			case 6:
				unit.addRoundEffectDescription(false, playerIndex, effectDescriptionPrefix + "+1 damage");
				unit.setDamageBonus(unit.getDamageBonus() + 1);
				unit.resetUnitEntity();
				playerState.getRoundEffectRemovals().add(new UndoDamageBonus1(unit));
				break;
			case 7:
				unit.addRoundEffectDescription(false, playerIndex, effectDescriptionPrefix + "+3 damage");
				unit.setDamageBonus(unit.getDamageBonus() + 3);
				unit.resetUnitEntity();
				playerState.getRoundEffectRemovals().add(new UndoDamageBonus3(unit));
				break;
			case 8:
				unit.addRoundEffectDescription(false, playerIndex, effectDescriptionPrefix + "+5 damage");
				unit.setDamageBonus(unit.getDamageBonus() + 5);
				unit.resetUnitEntity();
				playerState.getRoundEffectRemovals().add(new UndoDamageBonus5(unit));
				break;
			// Multiplying rather than setting lets doublings stack: a factor of 1 becomes 2, then
			// 4, and each UndoDoubleDamageDealt halves it back by one step.
			case 2:
				unit.addRoundEffectDescription(false, playerIndex, effectDescriptionPrefix + "Double damage");
				unit.setDamageDealtFactor(unit.getDamageDealtFactor() * 2d);
				unit.resetUnitEntity();
				playerState.getRoundEffectRemovals().add(new UndoDoubleDamageDealt(unit));
				break;
			// Zero is set outright, whatever the factor was. Its removal sets the factor to 1
			// instead of dividing, since dividing zero could never restore a value.
			case 1:
				unit.addRoundEffectDescription(false, playerIndex, effectDescriptionPrefix + "Cannot deal damage");
				unit.setDamageDealtFactor(0);
				unit.resetUnitEntity();
				unit.resetSupportEntity();
				playerState.getRoundEffectRemovals().add(new ResetDamageDealtFactor(unit));
				break;
			case 3:
				unit.addRoundEffectDescription(false, playerIndex, effectDescriptionPrefix + "Receives x2 damage");
				unit.setDamageReceivedFactor(unit.getDamageReceivedFactor() * 2d);
				unit.resetUnitEntity();
				playerState.getRoundEffectRemovals().add(new UndoDoubleDamageReceived(unit));
				break;
			case 0:
				unit.addRoundEffectDescription(false, playerIndex, effectDescriptionPrefix + "Cannot be damaged");
				unit.setDamageReceivedFactor(0);
				unit.resetUnitEntity();
				playerState.getRoundEffectRemovals().add(new ResetDamageReceivedFactor(unit));
				break;
			// Cases 9 to 11 pass true as the first description argument, the others false; these
			// two cases change no stats and queue no removal.
			case 11:
				unit.addRoundEffectDescription(true, playerIndex, effectDescriptionPrefix + "Bypass protected traits");
				break;
			case 10:
				unit.addRoundEffectDescription(true, playerIndex, effectDescriptionPrefix + "Shoots first");
				break;
			// Adding the support's own base damage doubles it: a base of 2 gives a bonus of 2 and
			// a total of 4. The same amount is stored in the removal, so it subtracts exactly what
			// was added.
			case 9:
				unit.addRoundEffectDescription(true, playerIndex, effectDescriptionPrefix + "Double damage");
				unit.setSupportDamageBonus(unit.getSupportDamageBonus() + unit.getSupportProperties().getStatistics().getDamage());
				unit.resetSupportEntity();
				playerState.getRoundEffectRemovals().add(new UndoSupportDamageBonus(unit, unit.getSupportProperties().getStatistics().getDamage()));
				break;
			}

			// Reports the effect resolved at the unit's location raised 0.1 on Y, passing the unit
			// and no follow-up Runnable.
			matchState.onGameActionResolved(true, new Vector3f(unit.getMapLocation().getX(), unit.getMapLocation().getY() + 0.1f, unit.getMapLocation().getZ()), unit,
					null);
		} catch (Exception exception) {
			matchState.uiContext.onError(exception);
		}
	}

}
