/*
 * Connects one match client to a match instance as a two-way stream. It rejects sessions that do
 * not own the channel, then joins the game and forwards each MatchEvent to the listener. Once
 * MatchActions exist, it hands the listener ChannelActions that run incoming MatchCommands against
 * them. A shared Reference holds those actions: onGameStarted sets it, and it is also handed to
 * joinGame together with a Runnable for when actions are prepared. The stream closes on the match
 * outcome or when joinGame runs its failure Runnable.
 */
package com.jalrilin.kd.server.match;

import com.jalrilin.infinity.Reference;
import com.jalrilin.infinity.call.channel.Channel;
import com.jalrilin.infinity.call.channel.ChannelActions;
import com.jalrilin.infinity.call.channel.ChannelListener;
import com.jalrilin.kd.match.instance.MatchEvent;
import com.jalrilin.kd.match.instance.MatchEventGenerator;
import com.jalrilin.kd.match.instance.MatchMeta;

public class MatchChannel extends Channel<MatchClientSession,MatchServerOperations,MatchEvent,MatchCommand>
{
	private static final long serialVersionUID = 1L;
	
	private String matchId;
	private String accountId;
	private String key;
	private int eventIndex;
	
	protected MatchChannel()
	{
		
	}
	
	public MatchChannel(String matchId,String accountId,String key,int eventIndex)
	{
		this.matchId = matchId;
		this.accountId = accountId;
		this.key = key;
		this.eventIndex = eventIndex;
	}
	
	@Override
	protected void onHandle(MatchServerOperations operations,final MatchClientSession session,final ChannelListener<MatchEvent,MatchCommand> listener) throws Throwable
	{
		// A missing session, or one whose id differs from accountId, fails before anything joins
		// the match.
		if(session == null || !accountId.equals(session.getId()))
		{
			throw new Exception("Unauthorized");
		}
		
		final Reference<MatchActions> matchActions = new Reference<MatchActions>();
		
		// eventIndex goes to joinGame as fromIndex.
		operations.getMatchService(matchId).joinGame(session,key,new MatchEventGenerator()
		{
			@Override
			protected void onMatchEvent(MatchEvent event)
			{
				listener.onMessage(event);
			}
			
			@Override
			public void onGameStarted(MatchActions actions,MatchMeta meta)
			{
				// Stored before super runs and before the stream opens, so send and terminate find
				// the actions as soon as the listener can call them.
				matchActions.setValue(actions);
				super.onGameStarted(actions,meta);
				
				ChannelActions<MatchCommand> channelActions = new ChannelActions<MatchCommand>()
				{
					@Override
					public void terminate()
					{
						if(matchActions != null)
						{
							matchActions.getValue().disconnect();
						}
					}
					
					@Override
					public void send(MatchCommand message) throws Exception
					{
						// Each command calls its own MatchActions method, and any exception from
						// it propagates to the caller of send.
						message.handle(matchActions.getValue());
					}
				};
				
				listener.onStreamOpen(channelActions);
			}
			
			@Override
			public void onMatchOutcome(MatchResult matchResult)
			{
				super.onMatchOutcome(matchResult);
				// The stream closes only after the generator's own outcome handling has run.
				listener.onStreamClosed();
			}
		},eventIndex,new Runnable()
		{
			@Override
			public void run()
			{
				// Passed as onFailure; it only closes the stream.
				listener.onStreamClosed();
			}
		},matchActions,new Runnable()
		{
			@Override
			public void run()
			{
				// Passed as onMatchActionsPrepared; it opens the stream with the same routing as
				// onGameStarted, reading the actions from the shared Reference when each command
				// arrives.
				ChannelActions<MatchCommand> channelActions = new ChannelActions<MatchCommand>()
				{
					@Override
					public void terminate()
					{
						if(matchActions != null)
						{
							matchActions.getValue().disconnect();
						}
					}
					
					@Override
					public void send(MatchCommand message) throws Exception
					{
						message.handle(matchActions.getValue());
					}
				};
				
				listener.onStreamOpen(channelActions);
			}
		});
	}

}
