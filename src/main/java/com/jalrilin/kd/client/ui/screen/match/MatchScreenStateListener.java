package com.jalrilin.kd.client.ui.screen.match;

/**
 * Gives every action, event and callback access to the shared match screen state.
 */
abstract class MatchScreenStateListener implements MatchScreenListener
{
	final MatchScreen.MatchScreenState state;

	MatchScreenStateListener(final MatchScreen.MatchScreenState state)
	{
		this.state=state;
	}

	/**
	 * Called when a castle hit has a source unit.
	 */
	abstract void animateCastleAttacked(int playerIndex,int castleTileIndex,int amount,int sourceTileIndex);
}
