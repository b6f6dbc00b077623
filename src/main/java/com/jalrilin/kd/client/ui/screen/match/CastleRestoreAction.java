/*
 * Resolves a castle-restore step through onGameActionResolved, anchored at a copy of the player's
 * castle tile location. The restore itself is left to a CastleRestoreCallback, and any exception
 * goes to the UI error handler.
 */
package com.jalrilin.kd.client.ui.screen.match;

import org.lwjgl.util.vector.Vector3f;

class CastleRestoreAction implements Runnable
{
	final MatchScreenStateListener owner;
	
	private final int playerIndex;
	private final int amount;
	
	CastleRestoreAction(final MatchScreenStateListener owner,final int playerIndex,final int amount)
	{
		this.owner=owner;
		this.playerIndex=playerIndex;
		this.amount=amount;
	}
	
	@Override
	public void run()
	{
		try {
			owner.state.onGameActionResolved(true,new Vector3f(owner.state.tiles.get(owner.state.players[playerIndex].castleTileIndex).tileEntity.getLocation()),null,new CastleRestoreCallback(this, playerIndex, amount));
		}
		
		catch (Exception ex) {
			owner.state.uiContext.onError(ex);
		}
	}
}
