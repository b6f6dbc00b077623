/*
 * Counts progress per quest id in a map, and an id never added to reads as 0.
 */
package com.jalrilin.kd.server.management.quest;

import com.jalrilin.infinity.transfer.Transferable;

import java.util.HashMap;

public class QuestStatistics implements Transferable
{
	private static final long serialVersionUID = 1L;
	
	private HashMap<Integer,Integer> progressMap = new HashMap<Integer,Integer>();
	
	public int getProgress(int questId)
	{
		Integer current = progressMap.get(questId);
		return current == null ? 0 : current;
	}
	
	public void addProgress(int questId)
	{
		addProgress(questId,1);
	}
	
	public void addProgress(int questId,int amount)
	{
		Integer current = progressMap.get(questId);
		// Adds to the stored count, or stores amount alone on first use. For example, a stored 2
		// plus amount 3 becomes 5, and a negative amount lowers the count.
		progressMap.put(questId,current != null ? amount + current : amount);
	}
	
	
}
