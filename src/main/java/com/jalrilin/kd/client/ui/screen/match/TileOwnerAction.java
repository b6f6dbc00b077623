/*
 * Runnable that assigns the tile at tileIndex to the given player and then clears
 * gameActionRunning; unlike TileTypeAction, it does not report a resolution.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState;

class TileOwnerAction implements Runnable {

	private final MatchScreenState matchState;
	private final int tileIndex;
	private final int playerIndex;

	TileOwnerAction(MatchScreenState matchState, int tileIndex, int playerIndex) {
		this.matchState = matchState;
		this.tileIndex = tileIndex;
		this.playerIndex = playerIndex;
	}

	@Override
	public void run() {
		matchState.tiles.get(tileIndex).setOwner(playerIndex);
		matchState.gameActionRunning = false;
	}

}
