/*
 * Asks the server for every asset of one type, named by its class name. It returns the list the
 * server operations supply, typed to the asset class the caller chose.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableList;
import com.jalrilin.kd.asset.Asset;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request to receive all assets of a type.
 */
public class LoadAssetsRequest<T extends Asset> extends Request<ManagementClientSession,ManagementServerOperations,TransferableList<T>>{

	private static final long serialVersionUID = 1L;
	
	private String type;

	protected LoadAssetsRequest() {

	}

	public LoadAssetsRequest(String type) {
		this.type = type;
	}

	/**
	 * T is inferred only from the declared return type; the name held in type alone decides which
	 * assets getAssets returns.
	 */
	@Override
	protected TransferableList<T> onHandle(ManagementServerOperations requestHandler,ManagementClientSession session) throws Throwable {
		return requestHandler.getAssets(type);
	}
}
