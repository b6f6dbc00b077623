package com.jalrilin.kd.server.management.match;

import com.jalrilin.kd.account.Account;
import com.jalrilin.kd.server.management.quest.QuestStatistics;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public interface MatchService
{
	/**
	 * This declares Throwable, wider than the Exception thrown by the other initiation methods.
	 */
	MatchConnectionProperties initiateCampaignMatch( ManagementClientSession session, String sessionKey, int faction, String chapter, String mission ) throws Throwable;

	MatchConnectionProperties initiateFriendlyMatch( Account account, String sessionKey, String region, String friendAlias ) throws Exception;

	/**
	 * MatchSearchTimeoutException is listed separately so an expired search can be told apart from
	 * other failures.
	 */
	MatchConnectionProperties searchForLadderMatch( Account account, String sessionKey, String region ) throws MatchSearchTimeoutException, Exception;

	void onPlayerLoggedOut( Account account );

	void cancelFriendlyMatch( Account account );

	void cancelLadderMatchSearch( Account account );

	/**
	 * Gets the region details of the available match servers.
	 * 
	 * @return returnable {@link MatchServerRegionDetails} object
	 */
	MatchServerRegionDetails getMatchServerRegionDetails();

	/**
	 * Adds a match admin listener. 
	 * <p>
	 * The supplied listener will subsequently begin receiving
	 * events for match instance.
	 * 
	 * @param instanceId the id of the instance
	 * @param listener the listener to add
	 * @return the listener registration
	 * @throws Exception If the listener could not be added
	 */
	MatchAdminListenerRegistration addMatchAdminListener( String instanceId, MatchAdminListener listener ) throws Exception;

	void resetMatchServerState( String id, String host ) throws Exception;

	/**
	 * Faction and statistics arguments come in A and B pairs. Swapping a pair still compiles and
	 * credits the wrong player.
	 */
	void recordMatchOutcome( String matchId, String map, String playerA, String playerB, int playerAFaction, int playerBFaction, int matchType, int rounds, QuestStatistics statisticsA, QuestStatistics statisticsB );
}
