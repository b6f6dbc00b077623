/*
 * Carries an email, a new password and a reset code from the client. When handled, it passes all
 * three to the account service to change the password and returns no data.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableVoid;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request to reset the password on an account.
 */
public class AccountPasswordResetRequest extends Request<ManagementClientSession, ManagementServerOperations, TransferableVoid> {

	private static final long serialVersionUID = 1L;

	private String email;
	private String password;
	private String resetPasswordCode;

	protected AccountPasswordResetRequest() {

	}

	public AccountPasswordResetRequest(String email, String password, String resetPasswordCode) {
		this.email = email;
		this.password = password;
		this.resetPasswordCode = resetPasswordCode;
	}

	/**
	 * The session argument is not read, so the reset depends only on the three fields; checking
	 * the code against the email is left to the service.
	 */
	@Override
	protected TransferableVoid onHandle(ManagementServerOperations requestHandler,ManagementClientSession session) throws Throwable {
		requestHandler.getAccountService().resetPassword(email, password, resetPasswordCode);
		return null;
	}

}
