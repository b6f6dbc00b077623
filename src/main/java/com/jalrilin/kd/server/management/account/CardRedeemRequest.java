/*
 * Redeems one card, named by the id the client sends, into the caller's account. It returns the
 * account's updated items as reported by the account service.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.account.AccountItems;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request to redeem a card into an account.
 */
public class CardRedeemRequest extends Request<ManagementClientSession, ManagementServerOperations, AccountItems> {

	private static final long serialVersionUID = 1L;

	private String cardId;

	protected CardRedeemRequest() {

	}

	public CardRedeemRequest(String cardId) {
		this.cardId = cardId;
	}

	/**
	 * The session is passed through without a null check, unlike the deletion request, so that
	 * case is left to processCardRedeem.
	 */
	@Override
	protected AccountItems onHandle(ManagementServerOperations requestHandler,ManagementClientSession session) throws Throwable {
		return requestHandler.getAccountService().processCardRedeem(session, cardId);
	}

}
