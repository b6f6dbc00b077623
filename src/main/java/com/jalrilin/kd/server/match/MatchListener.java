/*
 * Callbacks a match instance uses to report what happens in a match. These cover the game start
 * with its MatchActions and MatchMeta, the final MatchResult, and each card, gold, power, unit,
 * tile, timer and emote change. In MatchChannel an anonymous MatchEventGenerator serves as this
 * listener and overrides onGameStarted and onMatchOutcome. Those two callbacks therefore drive the
 * opening and closing of the client stream.
 */
package com.jalrilin.kd.server.match;

import com.jalrilin.kd.match.instance.MatchMeta;

public interface MatchListener
{

	public void onCommandProcessed(int order);
	
	/**
	 * MatchChannel closes the client stream right after handling this callback.
	 */
	public void onMatchOutcome(MatchResult result);
	
	/**
	 * MatchChannel stores these actions in its shared Reference and runs every command the client
	 * sends against them.
	 */
	public void onGameStarted(MatchActions matchActions,MatchMeta meta);
	
	public void onGameMessage(String message);
	
	public void onCastleDamaged(int player,int castleIndex,int damage);
	
	public void onCastleRestored(int player,int castleIndex);
	
	public void onPlayerMoveCard(int player,int from,int to);
	
	public void onPlayerPlayCard(int player,int index,String cardId,int tileIndex);
	
	public void onPlayerDrawCard(int player,String cardId);
	
	public void onPlayerDiscardCard(int player,int index,String cardId);
	
	public void onPlayerModifyGold(int player,int gold,int total);
	
	public void onPlayerModifyPower(int player,int power,int total);
	
	public void onUnitDamaged(int unitDamage,int health,boolean killed,int playerIndex,boolean withSkill);
	
	public void onUnitsMutuallyDamaged(int sourceTileIndex,int actionTileIndex,int sourceDamage,int actionDamage,boolean withSkill);
	
	public void onUnitDestroyed(int order,int tileIndex,boolean isSwarmUnit);
	
	public void onUnitUpgraded(int tileIndex,String unitId);
	
	public void onUnitSummoned(int owner,int tileIndex,String unitId);
	
	public void onUnitHealed(int tileIndex,int health);
	
	public void onUnitVampirismFeed(int unitOrder);
	
	public void onUnitTeleported(int unitIndex,int tileIndex);
	
	public void onUnitControlled(int unitTileIndex,int player);
	
	public void onTimeUp(int player,boolean isCountdown);
	
	public void onTileSieged(int tileIndex);
	
	public void onTileCaptured(int player,int tileIndex);
	
	public void onTileConverted(int tileIndex,int facing);
	
	public void onStateEffect(int order,int duration,int expiry,String stateEffectId);
	
	public void onRedrawOption(int player);
	
	public void onRedraw(int oldTile);
	
	public void onTimerUpdate(int player,int remaining);
	
	public void onTurn(int player);
	
	public void onWebbed(int tileIndex,int pull);
	
	public void onEmote(int player,int id);
	
	public void onLeystoneDiscovered(int tileIndex);
	
	public void onLeystoneActivated(int tileIndex);
	
	public void onSupportAssassinated(int tileIndex,int order);
	
	public void onUnitBonusAdded(int order,int type,int duration,int tenacity,String bonusId);
	
	public void onWildfire(int gold);
	
	public void onWildfireConsumed(int tileIndex);
	
	public void onWildfireExtinguished(int tileIndex);
	
	public void onUnitTraitGain(int tileIndex,int trait);
	
	public void onUnitFeared(int tileIndex,int duration);
	
}
