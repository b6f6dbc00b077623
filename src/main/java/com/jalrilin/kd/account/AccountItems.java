/*
 * Tracks a player's items: a victory token count, gem counts by integer type, purchase counts by
 * product id, unlocked product ids grouped by product type, rank badges, and a used-DLC list.
 * Count lookups treat a missing key as zero. unlockItem creates a type's list on first use and
 * skips duplicates, so through that method each id appears at most once per type.
 */
package com.jalrilin.kd.account;

import com.jalrilin.infinity.transfer.Transferable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountItems implements Transferable
{
	private static final long serialVersionUID = 1L;
	
	private int										victoryTokens;
	private HashMap<Integer, Integer>			gems;
	private HashMap<String, Integer>				purchaseItems;
	private HashMap<String, List<String>>		unlockedItems;
	private HashMap<String, Integer>				rankBadges;
	
	private List<String> usedDLC;
	
	public AccountItems()
	{
		super();
		
		this.victoryTokens = 0;
		
		this.gems = new HashMap<Integer, Integer>();
		
		this.purchaseItems = new HashMap<String, Integer>();
		
		this.unlockedItems = new HashMap<String, List<String>>();
		
		this.rankBadges = new HashMap<String, Integer>();
		
		this.usedDLC = new ArrayList<String>();
	}
	
	public int getVictoryTokenCount()
	{
		return victoryTokens;
	}
	public void setVictoryTokenCount(int victoryTokens)
	{
		this.victoryTokens = victoryTokens;
	}
	
	public int getGemCount(Integer gemType)
	{
		Integer gemCount = gems.get(gemType);
		
		// A gem type that was never set yields 0. Returning the null Integer directly would throw
		// a NullPointerException when it is unboxed to int.
		if (null == gemCount)
		{
			return 0;
		}
		
		return gemCount;
	}
	
	public void setGemCount(Integer gemType, int gemCount)
	{
		gems.put(gemType,gemCount);
	}
	
	public int getPurchaseItemCount(String productId)
	{
		Integer purchaseItemCount = purchaseItems.get(productId);
		
		if (null == purchaseItemCount)
		{
			return 0;
		}
		
		return purchaseItemCount;
	}

	public void setPurchaseItemCount(String productId, int productCount)
	{
		purchaseItems.put(productId,productCount);
	}

	public boolean isItemUnlocked(String productType, String productId)
	{
		List<String> unlockedItemsList=unlockedItems.get(productType);
		
		// A product type with no list means nothing of that type is unlocked.
		if (null==unlockedItemsList)
		{
			return false;
		}
		return unlockedItemsList.contains(productId);
	}
	
	public void unlockItem(String productType, String productId)
	{
		List<String> unlockedItemsList=unlockedItems.get(productType);
		
		// The new list is stored in the map before the id is added, so the add below lands in the
		// stored list.
		if (null==unlockedItemsList)
		{
			unlockedItemsList = new ArrayList<String>();
			unlockedItems.put(productType, unlockedItemsList);
		}
		// This check keeps ids unique, so unlocking an id that is already unlocked changes
		// nothing.
		if(!unlockedItemsList.contains(productId))
		{
			unlockedItemsList.add(productId);
		}
	}

	public HashMap<String, Integer> getRankBadges()
	{
		return rankBadges;
	}
	
	public HashMap<String, List<String>> getUnlockedItems()
	{
		return unlockedItems;
	}

	public List<String> getUsedDLC()
	{
		return usedDLC;
	}
	
	/**
	 * Replaces the list reference; passing null makes getUsedDLC return null.
	 */
	public void setUsedDLC(List<String> usedDLC)
	{
		this.usedDLC = usedDLC;
	}
}

// End of File
