package com.jalrilin.kd.server.management;

import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.infinity.transfer.TransferableList;
import com.jalrilin.kd.asset.Asset;
import com.jalrilin.kd.server.management.account.AccountService;
import com.jalrilin.kd.server.management.match.MatchService;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The players interface for all calls available at the management server.
 */
public interface ManagementServerOperations extends ServerOperations<ManagementClientSession>
{
	// Account services
	
	/**
	 * @return The service for players accounts.
	 */
	public AccountService getAccountService();
	
	// Asset services
	
	/**
	 * @param type
	 *            The class name of the asset type to get assets for.
	 * @return All assets for the asset type.
	 * @throws Exception
	 *             If an error occurs.
	 */
	public <T extends Asset> TransferableList<T> getAssets(String type) throws Exception;

	/**
	 * @param types
	 *            The names of the asset types to check overrides for.
	 * @param clientVersion
	 *            The version of the client.
	 * @return The asset overrides if any.
	 * @throws Exception
	 *             If an error occurs.
	 */
	public HashMap<String, List<? extends Asset>> getAssetOverrides(Collection<String> types, double clientVersion) throws Exception;
	
	// Match services
	
	/**
	 * @return The service for players matches.
	 */
	public MatchService getMatchService();
}
