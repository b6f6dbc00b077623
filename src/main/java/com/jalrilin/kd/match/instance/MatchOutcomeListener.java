package com.jalrilin.kd.match.instance;

import com.jalrilin.kd.server.management.match.MatchRecord;
import com.jalrilin.kd.server.management.quest.QuestStatistics;

/**
 * Listener responsible for reporting the outcome of a match.
 */
public interface MatchOutcomeListener
{
	/**
	 * Called when the match has ended.
	 * 
	 * @param match the match that ended.
	 * @param winnerStats the winner's statistics.
	 * @param loserStats the loser's statistics.
	 */
	public void onMatchEnded(MatchRecord match,QuestStatistics winnerStats,QuestStatistics loserStats);
}
