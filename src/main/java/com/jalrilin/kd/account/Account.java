/*
 * Holds one player's profile fields, a string-keyed card map, the chosen play faction, a ladder
 * search key, and one FactionState per faction index. factionStates mirrors Faction.FACTION_NAMES:
 * slot 0 is null and each later slot gets a FactionState, so the list is indexed directly by
 * faction number. Each FactionState in turn reserves MAX_DECKS null deck slots and tracks which
 * slot is in play.
 */
package com.jalrilin.kd.account;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.faction.Faction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Account implements Transferable
{
	private static final long serialVersionUID = 1L;
	
	public static final int MAX_DECKS=3;

	private String 	id;
	private String	email;
	private String 	alias;
	
	private String 	language;
	private String	location;
	
	private HashMap<String, Integer>	cards;
	
	private int	playFaction;
	
	private List<FactionState>	factionStates;

	private int ladderSearchKey;
	
	/**
	 * Leaves every field null or zero, including the lists and the card map.
	 */
	protected Account()
	{
		super();
	}
	
	public Account(String id, String email, String alias, String language, String location)
	{
		super();
		
		this.id = id;
		
		this.email = email;
		
		this.alias = alias;
		
		this.language = language;
		
		this.location = location;
		
		this.cards = new HashMap<String, Integer>();
		
		// Defaults to 1, the first index that holds a FactionState, because slot 0 is null.
		this.playFaction = 1;
		
		this.factionStates = new ArrayList<Account.FactionState>();
		
		// Index 0 has no faction state
		this.factionStates.add(null);
		
		// Starting at 1 makes the list size equal FACTION_NAMES.length. For example, with four
		// names the list holds null plus three states.
		for (int i = 1; i < Faction.FACTION_NAMES.length; i++)
		{
			this.factionStates.add(new FactionState());
		}
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public String getAlias()
	{
		return alias;
	}

	public String getLanguage()
	{
		return language;
	}

	public String getLocation()
	{
		return location;
	}
	
	public HashMap<String, Integer> getCards()
	{
		return cards;
	}

	public List<FactionState> getFactionStates()
	{
		return factionStates;
	}
	
	public int getPlayFaction()
	{
		return playFaction;
	}

	public void setPlayFaction(int playFaction)
	{
		this.playFaction = playFaction;
	}

	public int getLadderSearchKey()
	{
		return ladderSearchKey;
	}
	
	public void setLadderSearchKey(int ladderSearchKey)
	{
		this.ladderSearchKey = ladderSearchKey;
	}



	public static class FactionState implements Transferable
	{
		private static final long serialVersionUID = 1L;
		
		private List<Deck> decks;
		
		private int playDeck;

		private String avatar;

		private String avatarBorder;
		
		public FactionState()
		{
			super();
			
			this.decks = new ArrayList<Deck>();
			
			this.playDeck = 0;
			
			// Adds MAX_DECKS (3) null slots, so decks can be placed by index 0 to 2 with List.set.
			// playDeck 0 refers to the first slot.
			for (int i = 0; i < Account.MAX_DECKS; i++)
			{
				decks.add(null);
			}
		}
		
		public List<Deck> getDecks()
		{
			return decks;
		}

		public int getPlayDeck()
		{
			return playDeck;
		}

		public void setPlayDeck(int playDeck)
		{
			this.playDeck = playDeck;
		}

		public String getAvatar()
		{
			return avatar;
		}

		public void setAvatar(String avatar)
		{
			this.avatar = avatar;
		}

		public String getAvatarBorder()
		{
			return avatarBorder;
		}

		public void setAvatarBorder(String avatarBorder)
		{
			this.avatarBorder = avatarBorder;
		}
	}
}

// End of File
