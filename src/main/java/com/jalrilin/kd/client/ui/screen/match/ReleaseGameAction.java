/*
 * Runnable that only clears gameActionRunning; TileTypeAction hands one to onGameActionResolved as
 * its follow-up callback.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState;

class ReleaseGameAction implements Runnable {
	private final MatchScreenState matchState;

	ReleaseGameAction(MatchScreenState matchState) {
		this.matchState = matchState;
	}

	@Override
	public void run() {
		matchState.gameActionRunning = false;
	}
}
