/*
 * On expiry it clears the last played card and its art, then animates a unit from the tile at
 * cardIndex to the tile at tileIndex through animateUnitMove with a MoveCardCallback. If the local
 * player's own drag animation of that unit is running, that animation is removed first. Its
 * elapsed time is carried into the new move.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.photon.TimedEngineEvent;

class MoveCardTimedEvent extends TimedEngineEvent
{
	final MoveCardAction action;
	
	private final int playerIndex;
	private final int cardIndex;
	private final int tileIndex;
	
	MoveCardTimedEvent(final MoveCardAction action,final long time,final int allowChildrenMask,final int playerIndex,final int cardIndex,final int tileIndex)
	{
		super(time, allowChildrenMask);
		this.action=action;
		this.playerIndex=playerIndex;
		this.cardIndex=cardIndex;
		this.tileIndex=tileIndex;
	}

	@Override
	public void onInvocation()
	{
		
	}

	@Override
	public void onExpiry()
	{
		action.owner.state.lastPlayedCard=null;
		action.owner.state.lastPlayedCardArt=null;
		
		long currentTime=0;
		
		// If the local player is already dragging this unit, stop that animation and carry over the time it has been running
		if (action.owner.state.currentPlayerMovingUnit && action.owner.state.currentPlayerIndex==playerIndex && cardIndex==action.owner.state.currentPlayerMovingUnitState.getTileIndex()) {
			action.owner.state.currentPlayerMovingUnit=false;
			// Elapsed time is clamped at zero; e.g. a drag started at 1000 with the clock now at
			// 1350 passes 350, while a clock that steps back passes 0.
			currentTime=Math.max(0,System.currentTimeMillis()-action.owner.state.currentPlayerMovingUnitTime);
			action.owner.state.graphicsContext.getEngine().removeEngineEvent(action.owner.state.currentPlayerMovingUnitAnimationEvent);
		}
		
		MatchScreen.MatchScreenState.MapTileState fromTile=action.owner.state.tiles.get(cardIndex);
		MatchScreen.MatchScreenState.MapTileState toTile=action.owner.state.tiles.get(tileIndex);
		
		action.owner.state.animateUnitMove(playerIndex,fromTile,toTile,new MoveCardCallback(this),true,false,currentTime);
	}
}
