/*
 * Base for match listeners that share one MatchScreenState with the action classes. Subclasses
 * supply animateCastleAttacked, which CastleDamageTimedEvent calls for unit hits.
 */
package com.jalrilin.kd.client.ui.screen.match;

import com.jalrilin.kd.server.match.MatchListener;

abstract class MatchScreenStateListener implements MatchListener
{
	final MatchScreen.MatchScreenState state;

	MatchScreenStateListener(final MatchScreen.MatchScreenState state)
	{
		this.state=state;
	}

	abstract void animateCastleAttacked(int playerIndex,int castleTileIndex,int amount,int sourceTileIndex);
}
