/*
 * Loads the messages of the calling account: onHandle hands the session to the account service's
 * loadAccountMessages and returns the resulting list of AccountMessage unchanged, with no
 * filtering or paging in this class.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableList;
import com.jalrilin.kd.account.AccountMessage;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class LoadMessagesRequest
	extends Request<ManagementClientSession,ManagementServerOperations,TransferableList<AccountMessage>>
{
	/**
	 * Explicit serialization version, so the value does not depend on the default that Java would
	 * compute.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	protected TransferableList<AccountMessage> onHandle( ManagementServerOperations serverOperations , ManagementClientSession clientSession )
		throws Throwable
	{
		return serverOperations.getAccountService().loadAccountMessages( clientSession );
	}
}
