/*
 * Starts a castle-damage step by marking a game action as running on the shared match state. It
 * then queues a CastleDamageTimedEvent on the graphics engine, which applies the damage once its
 * delay expires.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.photon.Engine;

class CastleDamageAction implements Runnable
{
	final MatchScreenStateListener owner;
	
	private final int sourceTileIndex;
	private final int playerIndex;
	private final int amount;
	
	CastleDamageAction(final MatchScreenStateListener owner,final int sourceTileIndex,final int playerIndex,final int amount)
	{
		this.owner=owner;
		this.sourceTileIndex=sourceTileIndex;
		this.playerIndex=playerIndex;
		this.amount=amount;
	}
	
	@Override
	public void run()
	{
		owner.state.gameActionRunning=true;
		
		Engine<?> engine=owner.state.graphicsContext.getEngine();
		
		// A wait time of zero or less becomes 1, so the event always gets a positive delay; e.g.
		// an actionWaitTime of 0 schedules it at 1.
		CastleDamageTimedEvent timedEvent=new CastleDamageTimedEvent(this,(owner.state.actionWaitTime<=0)?1:owner.state.actionWaitTime,1,sourceTileIndex,playerIndex,amount);
		engine.addEngineEvent(timedEvent);
	}
}
