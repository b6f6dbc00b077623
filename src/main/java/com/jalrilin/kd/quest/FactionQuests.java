/*
 * Tracks one faction's quest progress as a Transferable value: an optional upcoming quest, the
 * quests currently held, and a long stamp of when a quest was last gained. A new instance starts
 * with no next quest, an empty list and a stamp of 0.
 */
package com.jalrilin.kd.quest;

import com.jalrilin.infinity.transfer.Transferable;

import java.util.ArrayList;
import java.util.List;

public class FactionQuests implements Transferable {
	
	private static final long serialVersionUID = 1L;
	
	private QuestState nextQuest;
	private List<QuestState> currentQuests;
	private long lastQuestGained;

	public FactionQuests() {
		nextQuest = null;
		currentQuests = new ArrayList<QuestState>();
		lastQuestGained = 0;
	}
	
	public QuestState getNextQuest() {
		return nextQuest;
	}
	
	public void setNextQuest(QuestState nextQuest) {
		this.nextQuest = nextQuest;
	}
	
	/**
	 * Returns the internal list itself, so callers add and remove current quests by changing it
	 * directly.
	 */
	public List<QuestState> getCurrentQuests() {
		return currentQuests;
	}

	public long getLastQuestGained() {
		return lastQuestGained;
	}

	public void setLastQuestGained(long lastQuestGained) {
		this.lastQuestGained = lastQuestGained;
	}
	
}
