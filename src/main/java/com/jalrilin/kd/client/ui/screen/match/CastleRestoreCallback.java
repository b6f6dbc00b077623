/*
 * Callback that restores the given amount to a player's castle, looking the player up in the
 * shared state only when it runs.
 */
package com.jalrilin.kd.client.ui.screen.match;

class CastleRestoreCallback implements Runnable
{
	final CastleRestoreAction action;
	
	private final int playerIndex;
	private final int amount;
	
	CastleRestoreCallback(CastleRestoreAction action,int playerIndex,int amount)
	{
		this.action=action;
		
		this.playerIndex=playerIndex;
		this.amount=amount;
	}
	
	@Override
	public void run()
	{
		action.owner.state.players[playerIndex].restoreCastle(amount);
	}
}
