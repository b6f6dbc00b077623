/*
 * Fetches the caller's current item state by handing the session to the account service. The
 * request carries no data of its own.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.account.AccountItems;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request to load item status for the player.
 */
public class ItemStatusRequest extends Request<ManagementClientSession, ManagementServerOperations, AccountItems> {

	private static final long serialVersionUID = 1L;

	/**
	 * There is no null-session check here, so that case is left to getItemStatus.
	 */
	@Override
	protected AccountItems onHandle(ManagementServerOperations requestHandler,ManagementClientSession session) throws Throwable {
		return requestHandler.getAccountService().getItemStatus(session);
	}

}
