/*
 * Describes one named deck for a faction. cardCount has one slot per entry of Card.TYPE_NAMES,
 * each starting at zero. cards lists card entries as strings and starts empty.
 */
package com.jalrilin.kd.account;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.asset.card.Card;

import java.util.ArrayList;
import java.util.List;

public class Deck implements Transferable
{
	/**
	 * No code in this class checks this limit, so the cards list can grow past it.
	 */
	public static final int MAX_CARDS=40;
	
	private static final long serialVersionUID = 1L;
	
	private String 						alias;
	
	private int 							faction;
	private int[]							cardCount;
	private List<String>					cards;
	
	protected Deck()
	{
		super();
	}
	
	public Deck(String alias, int faction)
	{
		super();
		
		this.alias = alias;
		
		this.faction = faction;
		
		this.cardCount=new int[Card.TYPE_NAMES.length];
	
		this.cards=new ArrayList<>();
	}

	public String getAlias()
	{
		return alias;
	}
	
	public int getFaction()
	{
		return faction;
	}

	public void setAlias(String alias)
	{
		this.alias=alias;
	}

	/**
	 * Returns the live array, so a caller's writes change this deck.
	 */
	public int[] getCardCount()
	{
		return cardCount;
	}

	public List<String> getCards()
	{
		return cards;
	}
}

// End of File
