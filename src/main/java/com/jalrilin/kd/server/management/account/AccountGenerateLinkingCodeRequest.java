/*
 * Produces a linking code for the caller's own account. The service returns a plain string, which
 * is wrapped in a TransferableString so it can be sent back as the request result.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableString;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request to generate a linking code for an account.
 */
public class AccountGenerateLinkingCodeRequest extends Request<ManagementClientSession,ManagementServerOperations,TransferableString>{

	private static final long serialVersionUID = 1L;
	
	@Override
	protected TransferableString onHandle(ManagementServerOperations requestHandler,ManagementClientSession session) throws Throwable {
		// A missing session carries no account id, so the call is refused before any code is
		// generated.
		if(session==null){
			throw new Exception("Not authorized.");
		}
		// The account id comes from the session, not from the client, so a caller can only get a
		// code for its own account.
		return new TransferableString(requestHandler.getAccountService().generateLinkingCode(session.getAccount().getId()));
	}

}
