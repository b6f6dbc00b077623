/*
 * Operations a player can perform in a running match. Each MatchCommand subclass calls one of
 * them, and MatchChannel routes received commands here. Only disconnect and onReconnected declare
 * no checked exceptions.
 */
package com.jalrilin.kd.server.match;

import com.jalrilin.infinity.call.channel.ChannelActions;

public interface MatchActions
{
	public void playCard(int index,int tileIndex) throws Exception;
	
	public void moveUnit(int fromIndex,int toIndex) throws Exception;
	
	public void discardCard(int index) throws Exception;
	
	public void surrender() throws Exception;
	
	public void endTurn() throws Exception;
	
	public void emote(int id) throws Exception;
	
	public void notifyTurnStarted() throws Exception;
	
	public void disconnect();
	
	public void onReconnected(ChannelActions<MatchCommand> channelActions);
	
	public void redraw() throws Exception;
}
