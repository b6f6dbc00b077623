/*
 * Holds the list of card strings for a purchased pack; the list passed to the constructor is
 * stored and returned as the same object, not copied.
 */
package com.jalrilin.kd.purchase;

import java.util.List;

public class CardPack implements PurchaseItem {
	
	private static final long serialVersionUID = 1L;
	
	public static final int CARDS_IN_PACK = 6;
	public static final int NEUTRAL_IN_PACK = 1;
	
	private List<String> cards;
	
	protected CardPack() {
		
	}
	
	public CardPack(List<String> cards) {
		this.cards = cards;
	}
	
	public List<String> getCards() {
		return cards;
	}

}
