/*
 * Carries the details for a new email-and-password account. When handled, it passes them to the
 * account service's registration in the same order and returns no data.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableVoid;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request to register an new account.
 */
public class AccountRegistrationEmailPasswordRequest extends Request<ManagementClientSession, ManagementServerOperations, TransferableVoid> {

	private static final long serialVersionUID = 1L;

	private String email;
	private String password;
	private String alias;
	private String language;
	private String location;

	protected AccountRegistrationEmailPasswordRequest() {

	}

	public AccountRegistrationEmailPasswordRequest(String email, String password, String alias, String language, String location) {
		this.email = email;
		this.password = password;
		this.alias = alias;
		this.language = language;
		this.location = location;
	}

	/**
	 * The session argument is not read, so registration needs no prior login. The call only
	 * creates the account and returns nothing, so no session key comes back from it; getting one
	 * means logging in separately.
	 */
	@Override
	protected TransferableVoid onHandle(ManagementServerOperations requestHandler,ManagementClientSession session) throws Throwable {
		requestHandler.getAccountService().registerWithEmailPassword(email, password, alias, language, location);
		return null;
	}

}
