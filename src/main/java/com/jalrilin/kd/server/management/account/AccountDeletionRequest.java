/*
 * Handles a client call to delete the account behind the caller's session. It rejects calls that
 * arrive with no session and otherwise passes the whole session to the account service.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableVoid;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request to permanently delete an account.
 */
public class AccountDeletionRequest extends Request<ManagementClientSession,ManagementServerOperations,TransferableVoid>{

	private static final long serialVersionUID = 1L;

	@Override
	protected TransferableVoid onHandle(ManagementServerOperations requestHandler,ManagementClientSession session) throws Throwable {
		// Without a session there is no account to delete, so the call fails before the account
		// service is reached.
		if(session==null){
			throw new Exception("Not authorized.");
		}
		requestHandler.getAccountService().deleteAccount(session);
		return null;
	}
	
}
