/*
 * Progress of one quest a player holds, copied from a quest's metadata plus a gained stamp and a
 * running count. Progress only grows through addProgress, and completion is a comparison of that
 * count against the goal.
 */
package com.jalrilin.kd.quest;

import com.jalrilin.infinity.transfer.Transferable;

public class QuestState implements Transferable, Comparable<QuestState> {
	
	private static final long serialVersionUID = 1L;

	private int questType;
	private String questDescription;
	private String questIcon;
	private int questGemReward;
	private long questGained;
	
	private int countProgress;
	private int countGoal;
	
	protected QuestState() {
		
	}
	
	public QuestState(int questType, String questDescription, String questIcon, int questGemReward, long questGained, int countProgress, int countGoal) {
		this.questType = questType;
		this.questDescription = questDescription;
		this.questIcon = questIcon;
		this.questGemReward = questGemReward;
		this.questGained = questGained;
		
		this.countProgress = countProgress;
		this.countGoal = countGoal;
	}

	public int getQuestType() {
		return questType;
	}

	public String getQuestDescription() {
		return questDescription;
	}

	public String getQuestIcon() {
		return questIcon;
	}

	public int getQuestGemReward() {
		return questGemReward;
	}
	
	public long getQuestGained() {
		return questGained;
	}

	public int getCountProgress() {
		return countProgress;
	}

	public int getCountGoal() {
		return countGoal;
	}
	
	/**
	 * Adds without a cap or sign check, so progress can pass the goal or fall back if given a
	 * negative value.
	 */
	public void addProgress(int progress) {
		countProgress += progress;
	}
	
	/**
	 * Uses >= so overshoot still counts: progress 5 against goal 3 is complete, and a goal of 0 is
	 * complete from the start.
	 */
	public boolean isCompleted() {
		return countProgress >= countGoal;
	}

	/**
	 * Gives only the type number, such as "2001", not the description.
	 */
	public String toString() {
		return String.valueOf(questType);
	}
	
	/**
	 * Orders by questGained ascending, so sorting a list puts the earliest gained quest first;
	 * equal stamps compare as 0 whatever the types.
	 */
	public int compareTo(QuestState that) {
		return Long.compare(questGained, that.getQuestGained());
	}

}
