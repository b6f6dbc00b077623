/*
 * Starts a password reset by sending an email to the account service, which produces the code that
 * a password reset request later supplies. Nothing is returned to the caller.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableVoid;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request to generate a password reset code for an account.
 */
public class GeneratePasswordResetCodeRequest extends Request<ManagementClientSession, ManagementServerOperations, TransferableVoid> {

	private static final long serialVersionUID = 1L;

	private String email;

	protected GeneratePasswordResetCodeRequest() {

	}

	public GeneratePasswordResetCodeRequest(String email) {
		this.email = email;
	}

	/**
	 * The session is not read and the generated code is not returned here, so the caller only
	 * learns whether the call threw.
	 */
	@Override
	protected TransferableVoid onHandle(ManagementServerOperations requestHandler,ManagementClientSession session) throws Throwable {
		requestHandler.getAccountService().generateResetPasswordCode(email);
		return null;
	}

}
