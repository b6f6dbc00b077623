/*
 * Asks the account service to scrap a card for the caller's account and returns the updated items.
 * The client sends the card id and a faction number.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.account.AccountItems;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request to scrap a card to get aether out of.
 */
public class CardScrapRequest extends Request<ManagementClientSession, ManagementServerOperations, AccountItems> {

	private static final long serialVersionUID = 1L;

	private int faction;
	private String cardId;

	protected CardScrapRequest() {

	}

	public CardScrapRequest(int faction, String cardId) {
		this.faction = faction;
		this.cardId = cardId;
	}

	@Override
	protected AccountItems onHandle(ManagementServerOperations requestHandler,ManagementClientSession session) throws Throwable {
		// The faction field is passed in the position that processCardScrap names facetype, the
		// face-type credited in aether for the scrap.
		return requestHandler.getAccountService().processCardScrap(session, cardId, faction);
	}

}
