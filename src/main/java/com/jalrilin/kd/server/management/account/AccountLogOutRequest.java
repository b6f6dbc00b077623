/*
 * Logs an account out by passing the account id it carries and a session key to the account
 * service. It never reads the session argument.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableVoid;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request to log out of an account.
 */
public class AccountLogOutRequest extends Request<ManagementClientSession,ManagementServerOperations,TransferableVoid>{

	private static final long serialVersionUID = 1L;

	private String id;

	protected AccountLogOutRequest(){

	}

	public AccountLogOutRequest(String id){
		this.id = id;
	}

	@Override
	protected TransferableVoid onHandle(ManagementServerOperations requestHandler,ManagementClientSession session) throws Throwable {
		// The key is read through getSessionKey, which this class does not define, while the
		// account id is the one the client sent in the request.
		requestHandler.getAccountService().logOut(id, getSessionKey());
		return null;
	}

}
