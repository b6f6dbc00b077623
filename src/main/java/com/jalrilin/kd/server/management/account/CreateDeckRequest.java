/*
 * Creates a deck for the caller's account at a given faction and deck index, and returns the deck
 * that the account service builds.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.account.Deck;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

/**
 * A request to create a deck in an account.
 */
public class CreateDeckRequest extends Request<ManagementClientSession,ManagementServerOperations,Deck>{

	private static final long serialVersionUID = 1L;
	
	private int deckIndex;
	private int faction;

	protected CreateDeckRequest() {

	}

	/**
	 * Takes the faction first and the deck index second, the same order createDeck expects, even
	 * though the fields are declared the other way round.
	 */
	public CreateDeckRequest(int faction,int deckIndex) {
		this.deckIndex = deckIndex;
		this.faction = faction;
	}

	@Override
	protected Deck onHandle(ManagementServerOperations requestHandler,ManagementClientSession session) throws Throwable {
		return requestHandler.getAccountService().createDeck(session, faction, deckIndex);
	}

}
