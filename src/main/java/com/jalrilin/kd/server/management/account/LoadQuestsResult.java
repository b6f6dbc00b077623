/*
 * Carries quest data as one transferable result: the quests of a faction plus a list of completed
 * quest states, both set by the public constructor and read through getters; QuestStatusRequest
 * returns this type.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.quest.FactionQuests;
import com.jalrilin.kd.quest.QuestState;

import java.util.List;

public class LoadQuestsResult
	implements Transferable
{
	private static final long serialVersionUID = 1L;

	private FactionQuests factionQuests;
	private List<QuestState> completedQuests;

	/**
	 * The no-argument constructor leaves both fields null, so both getters then return null.
	 */
	protected LoadQuestsResult()
	{
	}

	public LoadQuestsResult( FactionQuests factionQuests , List<QuestState> completedQuests )
	{
		this.factionQuests = factionQuests;
		this.completedQuests = completedQuests;
	}

	public FactionQuests getFactionQuests()
	{
		return factionQuests;
	}

	public List<QuestState> getCompletedQuests()
	{
		// Returns the same list reference the constructor received, not a copy.
		return completedQuests;
	}
}
