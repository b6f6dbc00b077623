/*
 * Looks up ladder information for the account bound to the calling session and returns it as the
 * request result.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class LoadLadderInformationRequest
	extends Request<ManagementClientSession,ManagementServerOperations,LadderInformation>
{
	private static final long serialVersionUID = 1L;

	@Override
	protected LadderInformation onHandle( ManagementServerOperations serverOperations , ManagementClientSession clientSession )
		throws Throwable
	{
		// The lookup is keyed by account id, so the session must already hold an account; a null
		// from getAccount() would throw NullPointerException here.
		return serverOperations.getAccountService().lookupLadderInformation( clientSession.getAccount().getId() );
	}
}
