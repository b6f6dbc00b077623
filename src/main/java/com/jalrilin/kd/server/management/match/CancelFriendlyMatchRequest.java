package com.jalrilin.kd.server.management.match;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableVoid;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request made while searching for a friendly match that informs the
 * server to cancel the search for this client.
 *  
 */
public class CancelFriendlyMatchRequest extends Request< ManagementClientSession, ManagementServerOperations, TransferableVoid >
{
	private static final long serialVersionUID = 1L;

	@Override
	protected TransferableVoid onHandle( ManagementServerOperations operations, ManagementClientSession session ) throws Throwable
	{
		// The match is cancelled by the session's account, not by the session key.
		operations.getMatchService().cancelFriendlyMatch( session.getAccount() );

		// A TransferableVoid reply carries no data, so null is the whole result.
		return null;
	}
}
