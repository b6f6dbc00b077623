/*
 * Asks the server for asset overrides that match a client version and a list of asset type names.
 * It wraps the returned map in an AssetOverridesResult.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

import java.util.List;

/**
 * A request to check for asset overrides.
 */
public class CheckAssetOverridesRequest extends Request<ManagementClientSession,ManagementServerOperations,AssetOverridesResult>{

	private static final long serialVersionUID = 1L;

	private double clientVersion;
	private List<String> types;

	protected CheckAssetOverridesRequest(){

	}

	public CheckAssetOverridesRequest(double clientVersion,List<String> types){
		this.clientVersion = clientVersion;
		this.types = types;
	}

	@Override
	protected AssetOverridesResult onHandle(ManagementServerOperations requestHandler,ManagementClientSession session) throws Throwable{
		// The arguments go in the opposite order to the constructor. If getAssetOverrides returns
		// null, hasOverrides reports false, while an empty map still counts as having overrides.
		return new AssetOverridesResult(requestHandler.getAssetOverrides(types,clientVersion));
	}

}
