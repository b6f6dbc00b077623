/*
 * Applies castle damage when the scheduled delay expires, choosing between a hit by a unit and
 * plain damage. If sourceTileIndex names a tile that holds a unit, it logs a castleAttacked event
 * and hands the visuals to the owner's animateCastleAttacked. Otherwise it logs castleDamaged,
 * damages the player's castle directly and clears gameActionRunning. In both cases it then tries a
 * random castle damage sound.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.photon.TimedEngineEvent;

import java.util.ArrayList;

class CastleDamageTimedEvent extends TimedEngineEvent
{
	final CastleDamageAction action;
	
	private final int sourceTileIndex;
	private final int playerIndex;
	private final int amount;
	
	CastleDamageTimedEvent(final CastleDamageAction action,final long time,final int allowChildrenMask,final int sourceTileIndex,final int playerIndex,final int amount)
	{
		super(time, allowChildrenMask);
		this.action=action;
		this.sourceTileIndex=sourceTileIndex;
		this.playerIndex=playerIndex;
		this.amount=amount;
	}

	@Override
	public void onInvocation()
	{
		
	}

	@Override
	public void onExpiry()
	{
		// A negative source index falls through to direct damage, the same as a source tile with
		// no unit.
		if (sourceTileIndex>=0) {
			MatchScreen.MatchScreenState.MapTileState sourceTile=action.owner.state.tiles.get(sourceTileIndex);
			
			if (sourceTile.getUnit()!=null) {
				// The logged damage is ceil((base damage + damage bonus) * damage dealt factor);
				// e.g. (3 + 1) * 1.2 = 4.8 logs 5. The sixth value is 1 only when the unit lacks
				// trait 2, its damage received factor is nonzero and the target castle tile is not
				// webbed; otherwise it is 0.
				MatchScreen.GameLogEvent.Unit unit=new MatchScreen.GameLogEvent.Unit(sourceTile.getUnit().getCard(),(int) Math.ceil((sourceTile.getUnit().getArmyProperties().getStatistics().getDamage()+sourceTile.getUnit().getDamageBonus())*sourceTile.getUnit().getDamageDealtFactor()),sourceTile.getUnit().getDamageBonus(),sourceTile.getUnit().getRemainingHealth(),sourceTile.getUnit().getHealthBonus(),!sourceTile.getUnit().getTraits().contains(2) && sourceTile.getUnit().getDamageReceivedFactor()!=0 && !action.owner.state.tiles.get(action.owner.state.players[playerIndex].castleTileIndex).webbed?1:0,new ArrayList<>(sourceTile.getUnit().getTraits()));
				action.owner.state.events.add(MatchScreen.GameLogEvent.castleAttacked(sourceTile.getUnit().getPlayerIndex(),unit,amount));
				// This branch neither calls damageCastle nor clears gameActionRunning itself.
				action.owner.animateCastleAttacked(playerIndex,action.owner.state.players[playerIndex].castleTileIndex,amount,sourceTileIndex);
			}
			
			else {
				action.owner.state.events.add(MatchScreen.GameLogEvent.castleDamaged(playerIndex,amount));
				action.owner.state.players[playerIndex].damageCastle(amount);
				action.owner.state.gameActionRunning=false;
			}
		}
		
		else {
			action.owner.state.events.add(MatchScreen.GameLogEvent.castleDamaged(playerIndex,amount));
			action.owner.state.players[playerIndex].damageCastle(amount);
			action.owner.state.gameActionRunning=false;
		}
		
		try {
			action.owner.state.services.getAudioService().playSound(action.owner.state.screen.castleDamageSounds.getSounds().get(action.owner.state.graphicsRandom.nextInt(action.owner.state.screen.castleDamageSounds.getSounds().size())));
		}
		
		catch (final Exception ex) {
			// A missing sound must not interrupt the match
		}
	}
}
