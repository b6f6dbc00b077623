/*
 * Fetches the caller's campaign state by passing the session straight to the account service. The
 * request carries no fields of its own.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.account.AccountCampaignState;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request to load campaign status for the player.
 */
public class CampaignStatusRequest extends Request<ManagementClientSession,ManagementServerOperations,AccountCampaignState>{

	private static final long serialVersionUID = 1L;

	/**
	 * No null-session check is made here, so handling a missing session is left to
	 * getCampaignStatus.
	 */
	@Override
	protected AccountCampaignState onHandle(ManagementServerOperations requestHandler,ManagementClientSession session) throws Throwable {
		return requestHandler.getAccountService().getCampaignStatus(session);
	}

}
