// Stand-in for the game's management server: the project's infinity Server with one socket request
// adapter, serving accounts and sessions (StubAccountService), matchmaking (StubMatchService) and the
// shipped game data.
package com.jalrilin.kd.stub.server;

import com.jalrilin.infinity.call.channel.ChannelAdapter;
import com.jalrilin.infinity.call.request.RequestAdapter;
import com.jalrilin.infinity.call.request.socket.SocketRequestAdapter;
import com.jalrilin.infinity.session.SessionService;
import com.jalrilin.infinity.transfer.TransferableList;
import com.jalrilin.kd.asset.Asset;
import com.jalrilin.kd.asset.AssetProvider;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.account.AccountService;
import com.jalrilin.kd.server.management.match.MatchService;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Hands the same StubAccountService out as both the session service and the account service.
 * getAssets turns the type name into a class with Class.forName and lists every asset of that
 * class. getAssetOverrides ignores its types and client version and always returns a new empty
 * map.
 */
public class StubManagementServer extends StubServer<ManagementClientSession,ManagementServerOperations> implements ManagementServerOperations
{
	private final AssetProvider assets;
	private final StubAccountService accounts;
	private final StubMatchService matches;
	
	public StubManagementServer(String folder,AssetProvider assets,StubAccountService accounts,StubMatchService matches)
	{
		super(folder);
		this.assets = assets;
		this.accounts = accounts;
		this.matches = matches;
	}
	
	@Override
	protected List<RequestAdapter<ManagementClientSession,ManagementServerOperations>> createRequestAdapters()
	{
		return Collections.singletonList(new SocketRequestAdapter<ManagementClientSession,ManagementServerOperations>());
	}
	
	@Override
	protected List<ChannelAdapter<ManagementClientSession,ManagementServerOperations>> createChannelAdapters()
	{
		return Collections.emptyList();
	}
	
	@Override
	public SessionService<ManagementClientSession> getSessionService()
	{
		return accounts;
	}
	
	@Override
	public AccountService getAccountService()
	{
		return accounts;
	}
	
	@Override
	public MatchService getMatchService()
	{
		return matches;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Asset> TransferableList<T> getAssets(String type) throws Exception
	{
		return new TransferableList<T>(assets.getAll((Class<T>)Class.forName(type)));
	}
	
	/**
	 * The stand-in serves the same data the client ships, so nothing overrides it.
	 */
	@Override
	public HashMap<String,List<? extends Asset>> getAssetOverrides(Collection<String> types,double clientVersion)
	{
		return new HashMap<String,List<? extends Asset>>();
	}
}

// End of File
