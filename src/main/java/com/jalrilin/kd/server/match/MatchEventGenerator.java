/*
 * Turns the many MatchListener callbacks into one stream of events. Each overridden callback wraps
 * its arguments in the matching MatchEvent subtype and passes it to the abstract onMatchEvent, so
 * a subclass implements one method instead of every callback. Events are built and forwarded right
 * away on the caller's thread, in the order the callbacks arrive, and nothing is stored between
 * calls. onTileSieged is the only callback that forwards nothing.
 */
package com.jalrilin.kd.server.match;

public abstract class MatchEventGenerator implements MatchListener
{

    /**
     * Only the match metadata goes into the event. The MatchActions argument is dropped, so a
     * subclass that needs it must override this method itself.
     */
    @Override
    public void onGameStarted(MatchActions actions, MatchMeta matchMeta)
    {
        onMatchEvent(new MatchEvent.MatchStartedEvent(matchMeta));
    }

    @Override
    public void onMatchOutcome(MatchResult result)
    {
        onMatchEvent(new MatchEvent.MatchOutcomeEvent(result));
    }

    @Override
    public void onCommandProcessed(int playerIndex)
    {
        onMatchEvent(new MatchEvent.CommandProcessedEvent(playerIndex));
    }

    @Override
    public void onGameMessage(String message)
    {
        onMatchEvent(new MatchEvent.GameMessageEvent(message));
    }

    @Override
    public void onTurn(int playerIndex)
    {
        onMatchEvent(new MatchEvent.TurnEvent(playerIndex));
    }

    @Override
    public void onRedrawOption(int playerIndex)
    {
        onMatchEvent(new MatchEvent.RedrawOptionEvent(playerIndex));
    }

    @Override
    public void onRedraw(int playerIndex)
    {
        onMatchEvent(new MatchEvent.RedrawEvent(playerIndex));
    }

    @Override
    public void onTimerUpdate(int playerIndex, int duration)
    {
        onMatchEvent(new MatchEvent.TimerUpdateEvent(playerIndex, duration));
    }

    /**
     * firstTime is passed through unchanged, so the consumer decides how a first timeout differs
     * from a repeated one.
     */
    @Override
    public void onTimeUp(int playerIndex, boolean firstTime)
    {
        onMatchEvent(new MatchEvent.TimerUpEvent(playerIndex, firstTime));
    }

    @Override
    public void onPlayerDrawCard(int playerIndex, String cardId)
    {
        onMatchEvent(new MatchEvent.DrawCardEvent(playerIndex, cardId));
    }

    @Override
    public void onPlayerDiscardCard(int playerIndex, int handIndex, String cardId)
    {
        onMatchEvent(new MatchEvent.DiscardCardEvent(playerIndex, handIndex, cardId));
    }

    @Override
    public void onPlayerModifyGold(int playerIndex, int goldChange, int goldValue)
    {
        onMatchEvent(new MatchEvent.ModifyGoldEvent(playerIndex, goldChange, goldValue));
    }

    @Override
    public void onPlayerModifyPower(int playerIndex, int powerChange, int powerValue)
    {
        onMatchEvent(new MatchEvent.ModifyPowerEvent(playerIndex, powerChange, powerValue));
    }

    @Override
    public void onPlayerPlayCard(int playerIndex, int handIndex, String cardId, int placeIndex)
    {
        onMatchEvent(new MatchEvent.PlayCardEvent(playerIndex, handIndex, cardId, placeIndex));
    }

    @Override
    public void onPlayerMoveCard(int playerIndex, int from, int to)
    {
        onMatchEvent(new MatchEvent.MoveCardEvent(playerIndex, from, to));
    }

    @Override
    public void onCastleDamaged(int playerIndex, int damage, int castleHealth)
    {
        onMatchEvent(new MatchEvent.CastleDamageEvent(playerIndex, damage, castleHealth));
    }

    @Override
    public void onCastleRestored(int playerIndex, int health)
    {
        onMatchEvent(new MatchEvent.CastleRestoreEvent(playerIndex, health));
    }

    /**
     * No event is emitted here, so onMatchEvent never sees a siege. A subclass must override this
     * method to react to one.
     */
    @Override
    public void onTileSieged(int tileIndex)
    {

    }

    @Override
    public void onUnitControlled(int unitIndex, int newPlayerIndex)
    {
        onMatchEvent(new MatchEvent.UnitControlledEvent(unitIndex, newPlayerIndex));
    }

    @Override
    public void onUnitBonusAdded(int unitIndex, int stat, int amount, int duration, String effectName)
    {
        onMatchEvent(new MatchEvent.UnitBonusEvent(unitIndex, stat, amount, duration, effectName));
    }

    @Override
    public void onUnitHealed(int unitIndex, int healAmount)
    {
        onMatchEvent(new MatchEvent.UnitHealedEvent(unitIndex, healAmount));
    }

    /**
     * The event constructor takes deathBlow and attackerIndex before damage, which is not this
     * callback's order. Damage and attackerIndex are both ints, so swapping them would still
     * compile and would quietly mislabel the values: damage 4 from unit 7 would read as damage 7
     * from unit 4.
     */
    @Override
    public void onUnitDamaged(int unitIndex, int damage, boolean deathBlow, int attackerIndex, boolean ranged)
    {
        onMatchEvent(new MatchEvent.UnitDamagedEvent(unitIndex, deathBlow, attackerIndex, damage, ranged));
    }

    /**
     * Both damage values travel in one event, in the callback's own order, so unit1Damage stays
     * paired with unitIndex1 and unit2Damage with unitIndex2.
     */
    @Override
    public void onUnitsMutuallyDamaged(int unitIndex1, int unitIndex2, int unit1Damage, int unit2Damage, boolean ranged)
    {
        onMatchEvent(new MatchEvent.UnitsMutuallyDamagedEvent(unitIndex1, unitIndex2, unit1Damage, unit2Damage, ranged));
    }

    @Override
    public void onUnitDestroyed(int unitIndex, int attackerIndex)
    {
        onMatchEvent(new MatchEvent.UnitDestroyedEvent(unitIndex, attackerIndex));
    }

    @Override
    public void onSupportAssassinated(int unitIndex, int targetIndex)
    {
        onMatchEvent(new MatchEvent.SupportAssassinatedEvent(unitIndex, targetIndex));
    }

    /**
     * The arguments are reordered to playerIndex, unitId, tileIndex for the event constructor.
     * Because unitId is a String, mixing it up with tileIndex would not compile, but the order
     * must still follow the constructor.
     */
    @Override
    public void onUnitSummoned(int playerIndex, int tileIndex, String unitId)
    {
        onMatchEvent(new MatchEvent.SummonUnitEvent(playerIndex, unitId, tileIndex));
    }

    @Override
    public void onUnitTeleported(int unitIndex, int tileIndex)
    {
        onMatchEvent(new MatchEvent.TeleportCardEvent(unitIndex, tileIndex));
    }

    @Override
    public void onUnitFeared(int unitIndex, int newTileIndex)
    {
        onMatchEvent(new MatchEvent.FearCardEvent(unitIndex, newTileIndex));
    }

    /**
     * The event takes the upgrade id first and the unit index second, the reverse of this
     * callback's order.
     */
    @Override
    public void onUnitUpgraded(int unitIndex, String upgradeId)
    {
        onMatchEvent(new MatchEvent.UpgradeUnitEvent(upgradeId, unitIndex));
    }

    @Override
    public void onUnitVampirismFeed(int unitIndex)
    {
        onMatchEvent(new MatchEvent.UnitVampirismFeedEvent(unitIndex));
    }

    @Override
    public void onUnitTraitGain(int unitIndex, int trait)
    {
        onMatchEvent(new MatchEvent.UnitTraitGainEvent(unitIndex, trait));
    }

    @Override
    public void onStateEffect(int cardIndex, int state, int primary, String source)
    {
        onMatchEvent(new MatchEvent.StateEffectEvent(cardIndex, state, primary, source));
    }

    @Override
    public void onTileConverted(int tileIndex, int newTileId)
    {
        onMatchEvent(new MatchEvent.TileConversionEvent(tileIndex, newTileId));
    }

    @Override
    public void onTileCaptured(int tileIndex, int teamIndex)
    {
        onMatchEvent(new MatchEvent.TileCapturedEvent(tileIndex, teamIndex));
    }

    @Override
    public void onWildfire(int tileIndex)
    {
        onMatchEvent(new MatchEvent.WildfireEvent(tileIndex));
    }

    @Override
    public void onWildfireConsumed(int tileIndex)
    {
        onMatchEvent(new MatchEvent.WildfireConsumeEvent(tileIndex));
    }

    @Override
    public void onWildfireExtinguished(int tileIndex)
    {
        onMatchEvent(new MatchEvent.WildfireExtinguishedEvent(tileIndex));
    }

    @Override
    public void onWebbed(int tileIndex, int webs)
    {
        onMatchEvent(new MatchEvent.WebEvent(tileIndex, webs));
    }

    @Override
    public void onLeystoneDiscovered(int tileIndex)
    {
        onMatchEvent(new MatchEvent.LeyStoneDiscoveryEvent(tileIndex));
    }

    @Override
    public void onLeystoneActivated(int tileIndex)
    {
        onMatchEvent(new MatchEvent.LeyStoneActivationEvent(tileIndex));
    }

    /**
     * Every forwarded callback ends up here. It runs on whichever thread fired the listener
     * callback and finishes before that callback returns, so a slow implementation holds up the
     * code that reported the event.
     */
    protected abstract void onMatchEvent(MatchEvent event);

}
