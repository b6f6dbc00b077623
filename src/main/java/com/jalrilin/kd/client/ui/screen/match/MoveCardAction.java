/*
 * Starts a card move: it logs the request, marks a game action as running and queues a
 * MoveCardTimedEvent that performs the move after the action wait time.
 */
package com.jalrilin.kd.client.ui.screen.match;

class MoveCardAction implements Runnable
{
	final MatchScreenStateListener owner;
	
	private final int playerIndex;
	private final int cardIndex;
	private final int tileIndex;
	
	MoveCardAction(final MatchScreenStateListener owner,final int playerIndex,final int cardIndex,final int tileIndex)
	{
		this.owner=owner;
		this.playerIndex=playerIndex;
		this.cardIndex=cardIndex;
		this.tileIndex=tileIndex;
	}
	
	@Override
	public void run()
	{
		owner.state.uiContext.log("[PROCESSING ACTION] onPlayerMoveCard: "+playerIndex+", "+cardIndex+", "+tileIndex);
		
		owner.state.gameActionRunning=true;
		
		// A wait time of zero or less is raised to 1, so the delay is always positive.
		owner.state.graphicsContext.getEngine().addEngineEvent(new MoveCardTimedEvent(this,(owner.state.actionWaitTime<=0)?1:owner.state.actionWaitTime,1,playerIndex,cardIndex,tileIndex));
	}
}
