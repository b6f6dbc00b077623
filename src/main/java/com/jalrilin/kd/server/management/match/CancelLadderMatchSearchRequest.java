/*
 * Client request with no fields that, when handled on the server, tells the match service to
 * cancel the ladder search of the session's account and returns no value.
 */
package com.jalrilin.kd.server.management.match;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableVoid;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request that cancels the ladder match search for this client.
 *  
 */
public class CancelLadderMatchSearchRequest extends Request< ManagementClientSession, ManagementServerOperations, TransferableVoid >
{
	private static final long serialVersionUID = 1L;

	@Override
	protected TransferableVoid onHandle( ManagementServerOperations operations, ManagementClientSession session ) throws Throwable
	{
		operations.getMatchService().cancelLadderMatchSearch( session.getAccount() );

		// Returns null because the response type is TransferableVoid and carries no data.
		return null;
	}
}
