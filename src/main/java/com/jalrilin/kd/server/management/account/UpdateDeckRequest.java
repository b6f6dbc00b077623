/*
 * Updates one deck: the request carries a faction number, a deck index within that faction, a deck
 * alias and the list of card ids, and onHandle forwards them with the session to updateDeck and
 * returns the Deck that method gives back.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.account.Deck;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

import java.util.List;

public class UpdateDeckRequest
	extends Request<ManagementClientSession,ManagementServerOperations,Deck>
{
	private static final long serialVersionUID = 1L;

	private int faction;
	private int deckIndex;
	private String alias;
	/**
	 * Card ids as strings; the list given to the constructor is stored as the same reference,
	 * without copying.
	 */
	private List<String> cards;

	/**
	 * The no-argument constructor leaves both ints 0 and alias and cards null.
	 */
	protected UpdateDeckRequest()
	{
	}

	public UpdateDeckRequest( int faction , int deckIndex , String alias , List<String> cards )
	{
		this.faction = faction;
		this.deckIndex = deckIndex;
		this.alias = alias;
		this.cards = cards;
	}

	@Override
	protected Deck onHandle( ManagementServerOperations serverOperations , ManagementClientSession clientSession )
		throws Throwable
	{
		return serverOperations.getAccountService().updateDeck( clientSession , faction , deckIndex , alias , cards );
	}
}
