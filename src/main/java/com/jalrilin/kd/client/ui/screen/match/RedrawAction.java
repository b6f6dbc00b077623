/*
 * Runnable that finishes a redraw for one player: it may remove the redraw option button, then
 * calls that player's onRedraw and clears gameActionRunning.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState;

class RedrawAction implements Runnable {

	private final MatchScreenState matchState;
	private final int playerIndex;

	RedrawAction(MatchScreenState matchState, int playerIndex) {
		this.matchState = matchState;
		this.playerIndex = playerIndex;
	}

	@Override
	public void run() {
		// The button is removed only when the redrawing player is the current one and the button
		// exists; otherwise removal is skipped.
		if ((playerIndex == matchState.currentPlayerIndex) && (matchState.redrawOptionButton != null)) {
			matchState.overlayPanel.removeComponent(matchState.redrawOptionButton);
			matchState.standardUIComponents.remove(matchState.redrawOptionButton);
		}
		matchState.players[playerIndex].onRedraw();
		matchState.gameActionRunning = false;
	}

}
