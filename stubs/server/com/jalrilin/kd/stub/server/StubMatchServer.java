// Stand-in for the game's match server: the project's infinity Server with a socket request adapter
// (PingRequest) and a socket channel adapter (MatchChannel). Each match is the project's
// SEMatchInstance; a player's management session key is their session here too.
package com.jalrilin.kd.stub.server;

import com.jalrilin.infinity.Pair;
import com.jalrilin.infinity.call.channel.ChannelAdapter;
import com.jalrilin.infinity.call.channel.socket.SocketChannelAdapter;
import com.jalrilin.infinity.call.request.RequestAdapter;
import com.jalrilin.infinity.call.request.socket.SocketRequestAdapter;
import com.jalrilin.infinity.session.SessionService;
import com.jalrilin.kd.asset.AssetProvider;
import com.jalrilin.kd.asset.map.Map;
import com.jalrilin.kd.match.instance.MatchOutcomeListener;
import com.jalrilin.kd.match.instance.SEMatchInstance;
import com.jalrilin.kd.server.management.match.MatchConstants;
import com.jalrilin.kd.server.management.match.MatchRecord;
import com.jalrilin.kd.server.management.match.MatchService;
import com.jalrilin.kd.server.management.player.PlayerMeta;
import com.jalrilin.kd.server.management.quest.QuestStatistics;
import com.jalrilin.kd.server.management.session.ManagementClientSession;
import com.jalrilin.kd.server.match.MatchClientSession;
import com.jalrilin.kd.server.match.MatchInstanceService;
import com.jalrilin.kd.server.match.MatchServerOperations;
import com.jalrilin.kd.server.match.player.PlayerKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each live match in a concurrent map under its id, from createMatch until the match's
 * outcome listener removes it. getMatchService throws for any id that is not there. createMatch
 * gives each seat a fresh random UUID key in seat order and ignores matchInitUrl and
 * timeoutInSeconds. It draws the map with a Random seeded by the seed string's hashCode, so equal
 * seeds pick the same map from the same map list. It reads seats 0 and 1 only, and reports an
 * outcome only when the result is recorded and the victorious player is not negative.
 */
public class StubMatchServer extends StubServer<MatchClientSession,MatchServerOperations> implements MatchServerOperations, SessionService<MatchClientSession>
{
	private final AssetProvider assets;
	private final StubAccountService accounts;
	private final MatchService outcomes;
	private final ConcurrentHashMap<String,SEMatchInstance> matches;
	
	public StubMatchServer(String folder,AssetProvider assets,StubAccountService accounts,MatchService outcomes)
	{
		super(folder);
		this.assets = assets;
		this.accounts = accounts;
		this.outcomes = outcomes;
		this.matches = new ConcurrentHashMap<String,SEMatchInstance>();
	}
	
	@Override
	protected List<RequestAdapter<MatchClientSession,MatchServerOperations>> createRequestAdapters()
	{
		return Collections.singletonList(new SocketRequestAdapter<MatchClientSession,MatchServerOperations>());
	}
	
	@Override
	protected List<ChannelAdapter<MatchClientSession,MatchServerOperations>> createChannelAdapters()
	{
		return Collections.singletonList(new SocketChannelAdapter<MatchClientSession,MatchServerOperations>());
	}
	
	@Override
	public SessionService<MatchClientSession> getSessionService()
	{
		return this;
	}
	
	/**
	 * An unknown key gives no session, which MatchChannel refuses.
	 */
	@Override
	public MatchClientSession getSession(String sessionKey)
	{
		ManagementClientSession session = accounts.findSession(sessionKey);
		return session == null ? null : new MatchClientSession(session.getAccount().getId());
	}
	
	@Override
	public MatchInstanceService getMatchService(String matchId) throws Exception
	{
		SEMatchInstance match = matches.get(matchId);
		if(match == null)
		{
			throw new Exception("No such match.");
		}
		return match;
	}
	
	/**
	 * A player meta with an empty id is the project's bot, and takes the second seat. Matches whose
	 * result is recorded are ladder matches, the others friendly ones; the map is drawn with the
	 * random seed.
	 */
	@Override
	public PlayerKeys createMatch(final String matchId,String matchInitUrl,final PlayerMeta[] playersMeta,int timeoutInSeconds,String randomSeed,final boolean recordResult) throws Exception
	{
		List<Pair<PlayerMeta,String>> players = new ArrayList<Pair<PlayerMeta,String>>();
		List<String> keys = new ArrayList<String>();
		for(PlayerMeta meta : playersMeta)
		{
			keys.add(UUID.randomUUID().toString());
			players.add(Pair.create(meta,keys.get(keys.size() - 1)));
		}
		List<String> maps = assets.list(Map.class);
		final String mapId = maps.get(new Random(randomSeed.hashCode()).nextInt(maps.size()));
		boolean bot = playersMeta[1].getId().isEmpty();
		int matchType = recordResult ? MatchConstants.MATCH_TYPE_LADDER : MatchConstants.MATCH_TYPE_FRIENDLY;
		matches.put(matchId,new SEMatchInstance(matchId,assets,players,matchType,mapId,bot,new MatchOutcomeListener()
		{
			@Override
			public void onMatchEnded(MatchRecord record,QuestStatistics winnerStatistics,QuestStatistics loserStatistics)
			{
				matches.remove(matchId);
				int winner = record.getResult().getVictoriousPlayer();
				if(recordResult && winner >= 0)
				{
					PlayerMeta won = playersMeta[winner];
					PlayerMeta lost = playersMeta[1 - winner];
					outcomes.recordMatchOutcome(matchId,mapId,won.getId(),lost.getId(),won.getPlayer().getFaction(),lost.getPlayer().getFaction(),record.getMatchType(),record.getRounds(),winnerStatistics,loserStatistics);
				}
			}
		}));
		return new PlayerKeys(keys);
	}
}

// End of File
