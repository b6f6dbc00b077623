/*
 * Turns each MatchListener callback overridden here into one MatchEvent object and passes it to
 * the single abstract onMatchEvent, so a subclass handles one stream of events instead of one
 * method per callback. Each override builds exactly one event from its arguments and hands it on
 * at once, with no filtering, buffering or state of its own. The event is delivered on whatever
 * thread invoked the callback, so any locking belongs to the subclass. MatchRecorder, for example,
 * appends under its lock and later replays stored events into another listener through handle. The
 * order of events therefore matches the order of callbacks.
 */
package com.jalrilin.kd.match.instance;

import com.jalrilin.kd.server.match.MatchActions;
import com.jalrilin.kd.server.match.MatchListener;
import com.jalrilin.kd.server.match.MatchResult;

public abstract class MatchEventGenerator implements MatchListener {

	@Override
	public void onGameStarted(MatchActions actions, MatchMeta meta) {
		onMatchEvent(new MatchEvent.MatchStartedEvent(meta));
	}

	@Override
	public void onMatchOutcome(MatchResult result) {
		onMatchEvent(new MatchEvent.MatchOutcomeEvent(result));
	}

	@Override
	public void onCommandProcessed(int index) {
		onMatchEvent(new MatchEvent.CommandProcessedEvent(index));
	}

	@Override
	public void onGameMessage(String message) {
		onMatchEvent(new MatchEvent.GameMessageEvent(message));
	}

	@Override
	public void onTurn(int playerIndex) {
		onMatchEvent(new MatchEvent.TurnEvent(playerIndex));
	}

	@Override
	public void onRedrawOption(int count) {
		onMatchEvent(new MatchEvent.RedrawOptionEvent(count));
	}

	@Override
	public void onRedraw(int playerIndex) {
		onMatchEvent(new MatchEvent.RedrawEvent(playerIndex));
	}

	@Override
	public void onTimerUpdate(int playerIndex, int secondsLeft) {
		onMatchEvent(new MatchEvent.TimerUpdateEvent(playerIndex, secondsLeft));
	}

	@Override
	public void onTimeUp(int playerIndex, boolean inactive) {
		// The time-up callback maps to TimerUpEvent, not to a type named after TimeUp; search for
		// that name when tracing this event.
		onMatchEvent(new MatchEvent.TimerUpEvent(playerIndex, inactive));
	}

	@Override
	public void onPlayerDrawCard(int index, String card) {
		onMatchEvent(new MatchEvent.DrawCardEvent(index, card));
	}

	@Override
	public void onPlayerDiscardCard(int index, int handIndex, String card) {
		onMatchEvent(new MatchEvent.DiscardCardEvent(index, handIndex, card));
	}

	@Override
	public void onPlayerModifyGold(int index, int amount, int newGoldTotal) {
		onMatchEvent(new MatchEvent.ModifyGoldEvent(index, amount, newGoldTotal));
	}

	@Override
	public void onPlayerModifyPower(int index, int amount, int newPowerTotal) {
		onMatchEvent(new MatchEvent.ModifyPowerEvent(index, amount, newPowerTotal));
	}

	@Override
	public void onPlayerPlayCard(int index, int handIndex, String card, int targetTileIndex) {
		onMatchEvent(new MatchEvent.PlayCardEvent(index, handIndex, card, targetTileIndex));
	}

	@Override
	public void onPlayerMoveCard(int index, int fromTile, int toTile) {
		onMatchEvent(new MatchEvent.MoveCardEvent(index, fromTile, toTile));
	}

	@Override
	public void onCastleDamaged(int ownerIndex, int castleIndex, int damage) {
		onMatchEvent(new MatchEvent.CastleDamageEvent(ownerIndex, castleIndex, damage));
	}

	@Override
	public void onCastleRestored(int ownerIndex, int heal) {
		onMatchEvent(new MatchEvent.CastleRestoreEvent(ownerIndex, heal));
	}

	@Override
	public void onUnitControlled(int unitIndex, int controllingPlayerIndex) {
		onMatchEvent(new MatchEvent.UnitControlledEvent(unitIndex, controllingPlayerIndex));
	}

	@Override
	public void onUnitBonusAdded(int unitIndex, int type, int amount, int turns, String sourceCardId) {
		onMatchEvent(new MatchEvent.UnitBonusEvent(unitIndex, type, amount, turns, sourceCardId));
	}

	@Override
	public void onUnitHealed(int unitIndex, int amount) {
		onMatchEvent(new MatchEvent.UnitHealedEvent(unitIndex, amount));
	}

	@Override
	public void onUnitDamaged(int unitIndex, int amount, boolean retaliation, int attackCardIndex, boolean killed) {
		// The argument order differs here: amount moves from second position to fourth, after
		// retaliation and attackCardIndex. For example, onUnitDamaged(3, 5, false, 1, true) builds
		// UnitDamagedEvent(3, false, 1, 5, true), so keep this mapping in step if either signature
		// changes.
		onMatchEvent(new MatchEvent.UnitDamagedEvent(unitIndex, retaliation, attackCardIndex, amount, killed));
	}

	@Override
	public void onUnitsMutuallyDamaged(int unitA, int unitB, int damageA, int damageB, boolean killedB) {
		onMatchEvent(new MatchEvent.UnitsMutuallyDamagedEvent(unitA, unitB, damageA, damageB, killedB));
	}

	@Override
	public void onUnitDestroyed(int unitIndex, int controllingPlayerIndex, boolean killed) {
		onMatchEvent(new MatchEvent.UnitDestroyedEvent(unitIndex, controllingPlayerIndex, killed));
	}

	@Override
	public void onSupportAssassinated(int unitIndex, int controllingPlayerIndex) {
		onMatchEvent(new MatchEvent.SupportAssassinatedEvent(unitIndex, controllingPlayerIndex));
	}

	@Override
	public void onUnitSummoned(int playerIndex, int tileIndex, String unitCardId) {
		// tileIndex and unitCardId swap places relative to the callback: onUnitSummoned(0, 12,
		// "x") becomes SummonUnitEvent(0, "x", 12).
		onMatchEvent(new MatchEvent.SummonUnitEvent(playerIndex, unitCardId, tileIndex));
	}

	@Override
	public void onUnitTeleported(int unitIndex, int targetTileIndex) {
		onMatchEvent(new MatchEvent.TeleportCardEvent(unitIndex, targetTileIndex));
	}

	@Override
	public void onUnitFeared(int unitIndex, int attackCardIndex) {
		onMatchEvent(new MatchEvent.FearCardEvent(unitIndex, attackCardIndex));
	}

	@Override
	public void onUnitUpgraded(int unitIndex, String unitCardId) {
		// The card id comes first in UpgradeUnitEvent, reversing the callback's (unitIndex,
		// unitCardId) order.
		onMatchEvent(new MatchEvent.UpgradeUnitEvent(unitCardId, unitIndex));
	}

	@Override
	public void onUnitVampirismFeed(int unitIndex) {
		onMatchEvent(new MatchEvent.UnitVampirismFeedEvent(unitIndex));
	}

	@Override
	public void onUnitTraitGain(int unitIndex, int traitIndex) {
		onMatchEvent(new MatchEvent.UnitTraitGainEvent(unitIndex, traitIndex));
	}

	@Override
	public void onStateEffect(int index, int type, int value, String cardId) {
		onMatchEvent(new MatchEvent.StateEffectEvent(index, type, value, cardId));
	}

	@Override
	public void onTileConverted(int tileIndex, int controllingPlayerIndex) {
		onMatchEvent(new MatchEvent.TileConversionEvent(tileIndex, controllingPlayerIndex));
	}

	@Override
	public void onTileSieged(int tileIndex) {
		onMatchEvent(new MatchEvent.TileSiegeEvent(tileIndex));
	}

	@Override
	public void onTileCaptured(int tileIndex, int controllingPlayerIndex) {
		onMatchEvent(new MatchEvent.TileCapturedEvent(tileIndex, controllingPlayerIndex));
	}

	@Override
	public void onWildfire(int tileIndex) {
		onMatchEvent(new MatchEvent.WildfireEvent(tileIndex));
	}

	@Override
	public void onWildfireConsumed(int tileIndex) {
		onMatchEvent(new MatchEvent.WildfireConsumeEvent(tileIndex));
	}

	@Override
	public void onWildfireExtinguished(int tileIndex) {
		onMatchEvent(new MatchEvent.WildfireExtinguishedEvent(tileIndex));
	}

	@Override
	public void onWebbed(int unitIndex, int tileIndex) {
		onMatchEvent(new MatchEvent.WebEvent(unitIndex, tileIndex));
	}

	@Override
	public void onLeystoneDiscovered(int tileIndex) {
		onMatchEvent(new MatchEvent.LeyStoneDiscoveryEvent(tileIndex));
	}

	@Override
	public void onLeystoneActivated(int attackCardIndex) {
		onMatchEvent(new MatchEvent.LeyStoneActivationEvent(attackCardIndex));
	}

	@Override
	public void onEmote(int playerIndex, int emoteIndex) {
		onMatchEvent(new MatchEvent.EmoteEvent(playerIndex, emoteIndex));
	}

	/**
	 * Receives each event built above, synchronously and in callback order. No override here
	 * catches anything, so an exception thrown by an implementation propagates back to whoever
	 * invoked the listener callback.
	 */
	protected abstract void onMatchEvent(MatchEvent e);
}
