/*
 * Sends a referrer id from the client. When handled, it records the id for the caller's account by
 * passing the session and the id to the account service.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableVoid;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request to update the referrer for an account.
 */
public class AccountReferrerUpdateRequest extends Request<ManagementClientSession, ManagementServerOperations, TransferableVoid> {

	private static final long serialVersionUID = 1L;

	private String referrerId;

	protected AccountReferrerUpdateRequest() {

	}

	public AccountReferrerUpdateRequest(String referrerId) {
		this.referrerId = referrerId;
	}

	@Override
	protected TransferableVoid onHandle(ManagementServerOperations requestHandler,ManagementClientSession session) throws Throwable {
		// Unlike the deletion and linking-code requests, no null-session check happens here, so
		// any such check is up to onReportReferrer.
		requestHandler.getAccountService().onReportReferrer(session, referrerId);
		return null;
	}

}
