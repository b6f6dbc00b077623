// Stand-in for the game's servers: the management server's matchmaking. Two ladder searchers are
// paired with each other, and a lone one with the project's bot after a short wait; a friendly
// challenge is paired with the friend's challenge back. Matches are made on the stand-in match
// server.
package com.jalrilin.kd.stub.server;

import com.jalrilin.infinity.Attributes;
import com.jalrilin.kd.GameUtils;
import com.jalrilin.kd.account.Account;
import com.jalrilin.kd.server.management.match.MatchAdminListener;
import com.jalrilin.kd.server.management.match.MatchAdminListenerRegistration;
import com.jalrilin.kd.server.management.match.MatchCancelledException;
import com.jalrilin.kd.server.management.match.MatchConnectionProperties;
import com.jalrilin.kd.server.management.match.MatchSearchCancelledException;
import com.jalrilin.kd.server.management.match.MatchSearchTimeoutException;
import com.jalrilin.kd.server.management.match.MatchServerRegionDetails;
import com.jalrilin.kd.server.management.match.MatchService;
import com.jalrilin.kd.server.management.player.PlayerMeta;
import com.jalrilin.kd.server.management.quest.QuestStatistics;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds at most one waiting ladder search and a list of pending friendly challenges, both guarded
 * by this object's monitor. Each Search is a one-shot latch: start, a cancel or a timeout finishes
 * it with connection properties or an exception, and result blocks until then. A ladder searcher
 * meets any other account already waiting at once; otherwise it waits
 * GameUtils.MATCH_SEARCH_TIMEOUT_MIN milliseconds and then, if still unpaired, gets the bot. A
 * friendly challenge waits up to MATCH_SEARCH_TIMEOUT_MAX for the reciprocal challenge, with
 * aliases compared case-insensitively. The matchServer field must be set before any search,
 * because start and properties read its attributes. Region arguments are ignored, and the
 * campaign, logout, admin-listener and reset calls throw UnsupportedOperationException.
 */
public class StubMatchService implements MatchService
{
	private static final String REGION = "local";
	
	private final StubAccountService accounts;
	private final List<Search> challenges;
	private Search ladderSearch;
	
	StubMatchServer matchServer;
	
	public StubMatchService(StubAccountService accounts)
	{
		this.accounts = accounts;
		this.challenges = new ArrayList<Search>();
	}
	
	@Override
	public MatchConnectionProperties initiateCampaignMatch(ManagementClientSession session,String sessionKey,int faction,String chapter,String mission)
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The friend's challenge naming this player is the acceptance; otherwise this challenge waits
	 * for one.
	 */
	@Override
	public MatchConnectionProperties initiateFriendlyMatch(Account account,String sessionKey,String region,String friendAlias) throws Exception
	{
		Search search = new Search(account,accounts.playerMeta(account),friendAlias);
		synchronized(this)
		{
			for(Search challenge : challenges)
			{
				if(challenge.account.getAlias().equalsIgnoreCase(friendAlias) && challenge.friendAlias.equalsIgnoreCase(account.getAlias()))
				{
					challenges.remove(challenge);
					start(challenge,search,false);
					return search.result();
				}
			}
			cancelFriendlyMatch(account);
			challenges.add(search);
		}
		if(!search.done.await(GameUtils.MATCH_SEARCH_TIMEOUT_MAX,TimeUnit.MILLISECONDS))
		{
			synchronized(this)
			{
				if(challenges.remove(search))
				{
					search.finish(null,new MatchSearchTimeoutException());
				}
			}
		}
		return search.result();
	}
	
	@Override
	public MatchConnectionProperties searchForLadderMatch(Account account,String sessionKey,String region) throws Exception
	{
		Search search = new Search(account,accounts.playerMeta(account),null);
		synchronized(this)
		{
			if(ladderSearch != null && !ladderSearch.account.getId().equals(account.getId()))
			{
				start(ladderSearch,search,true);
				ladderSearch = null;
				return search.result();
			}
			cancelLadderMatchSearch(account);
			ladderSearch = search;
		}
		if(!search.done.await(GameUtils.MATCH_SEARCH_TIMEOUT_MIN,TimeUnit.MILLISECONDS))
		{
			synchronized(this)
			{
				if(ladderSearch == search)
				{
					ladderSearch = null;
					start(search,null,true);
				}
			}
		}
		return search.result();
	}
	
	/**
	 * With no second searcher, the project's bot takes the second seat.
	 */
	private void start(Search first,Search second,boolean ladder)
	{
		try
		{
			String matchId = UUID.randomUUID().toString();
			PlayerMeta[] players = new PlayerMeta[] { first.meta,second == null ? accounts.botMeta() : second.meta };
			List<String> keys = matchServer.createMatch(matchId,null,players,0,matchId,ladder).getKeys();
			first.finish(properties(matchId,keys.get(0),0),null);
			if(second != null)
			{
				second.finish(properties(matchId,keys.get(1),1),null);
			}
		}
		catch(Exception error)
		{
			first.finish(null,error);
			if(second != null)
			{
				second.finish(null,error);
			}
		}
	}
	
	private MatchConnectionProperties properties(String matchId,String key,int playerIndex)
	{
		Attributes<String> config = matchServer.getAttributes();
		return new MatchConnectionProperties(matchId,key,playerIndex,config.getValue("SOCKET_CHANNEL_ADAPTER_ADDRESS"),0,Integer.parseInt(config.getValue("SOCKET_CHANNEL_ADAPTER_PORT")));
	}
	
	@Override
	public void onPlayerLoggedOut(Account account)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public synchronized void cancelFriendlyMatch(Account account)
	{
		for(Search challenge : new ArrayList<Search>(challenges))
		{
			if(challenge.account.getId().equals(account.getId()))
			{
				challenges.remove(challenge);
				challenge.finish(null,new MatchCancelledException());
			}
		}
	}
	
	@Override
	public synchronized void cancelLadderMatchSearch(Account account)
	{
		if(ladderSearch != null && ladderSearch.account.getId().equals(account.getId()))
		{
			ladderSearch.finish(null,new MatchSearchCancelledException());
			ladderSearch = null;
		}
	}
	
	/**
	 * One region: pings go to the stand-in match server's request port.
	 */
	@Override
	public MatchServerRegionDetails getMatchServerRegionDetails()
	{
		Attributes<String> config = matchServer.getAttributes();
		MatchServerRegionDetails details = new MatchServerRegionDetails();
		details.getRegions().put(REGION,new MatchServerRegionDetails.MatchServerRegionDetailsEntry(config.getValue("SOCKET_REQUEST_ADAPTER_ADDRESS"),0,Integer.parseInt(config.getValue("SOCKET_REQUEST_ADAPTER_PORT"))));
		return details;
	}
	
	@Override
	public MatchAdminListenerRegistration addMatchAdminListener(String instanceId,MatchAdminListener listener)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void resetMatchServerState(String id,String host)
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The stand-in match server reports ladder matches here, winner first.
	 */
	@Override
	public void recordMatchOutcome(String matchId,String map,String playerA,String playerB,int playerAFaction,int playerBFaction,int matchType,int rounds,QuestStatistics statisticsA,QuestStatistics statisticsB)
	{
		accounts.onMatchOutcome(playerA,playerAFaction,true,statisticsA);
		accounts.onMatchOutcome(playerB,playerBFaction,false,statisticsB);
	}
	
	private static class Search
	{
		private final Account account;
		private final PlayerMeta meta;
		private final String friendAlias;
		private final CountDownLatch done;
		private MatchConnectionProperties properties;
		private Exception failure;
		
		private Search(Account account,PlayerMeta meta,String friendAlias)
		{
			this.account = account;
			this.meta = meta;
			this.friendAlias = friendAlias;
			this.done = new CountDownLatch(1);
		}
		
		private void finish(MatchConnectionProperties properties,Exception failure)
		{
			this.properties = properties;
			this.failure = failure;
			done.countDown();
		}
		
		private MatchConnectionProperties result() throws Exception
		{
			done.await();
			if(failure != null)
			{
				throw failure;
			}
			return properties;
		}
	}
}

// End of File
