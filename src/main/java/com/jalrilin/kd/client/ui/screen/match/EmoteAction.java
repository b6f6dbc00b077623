/*
 * Shows a player's emote on the match state and clears gameActionRunning at once, since no timed
 * event or callback is waited on.
 */
package com.jalrilin.kd.client.ui.screen.match;

class EmoteAction implements Runnable
{
	final MatchScreenStateListener owner;
	
	private final int playerIndex;
	private final int emote;
	
	EmoteAction(final MatchScreenStateListener owner,final int playerIndex,final int emote)
	{
		this.owner=owner;
		this.playerIndex=playerIndex;
		this.emote=emote;
	}
	
	@Override
	public void run()
	{
		owner.state.displayEmote(playerIndex,emote);
		
		owner.state.gameActionRunning=false;
	}
}
