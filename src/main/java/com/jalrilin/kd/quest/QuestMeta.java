/*
 * Fixed definition of one quest type, whose fields are set only in the constructor and never
 * changed; Quests builds one per type in its static table.
 */
package com.jalrilin.kd.quest;

public class QuestMeta {

	private int type;
	private String description;
	private String icon;
	private int countGoal;
	private int gemReward;
	
	public QuestMeta(int type, String description, String icon, int countGoal, int gemReward) {
		this.type = type;
		this.description = description;
		this.icon = icon;
		this.countGoal = countGoal;
		this.gemReward = gemReward;
	}
	
	public int getType() {
		return type;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getIcon() {
		return icon;
	}
	
	public int getCountGoal() {
		return countGoal;
	}
	
	public int getGemReward() {
		return gemReward;
	}
	
}
