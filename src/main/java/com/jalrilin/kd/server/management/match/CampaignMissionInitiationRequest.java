/*
 * Carries a campaign mission start from client to server, where onHandle records the chosen
 * faction and deck through the account service and then asks the match service for the match,
 * returning its connection details to the client.
 */
package com.jalrilin.kd.server.management.match;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class CampaignMissionInitiationRequest extends Request< ManagementClientSession, ManagementServerOperations, MatchConnectionProperties >
{
	private static final long serialVersionUID = 1L;

	private int faction;
	private int deckIndex;
	private String chapterId;
	private String missionId;

	protected CampaignMissionInitiationRequest()
	{
	}

	public CampaignMissionInitiationRequest( int faction, int deckIndex, String chapterId, String missionId )
	{
		this.faction = faction;
		this.deckIndex = deckIndex;
		this.chapterId = chapterId;
		this.missionId = missionId;
	}

	@Override
	protected MatchConnectionProperties onHandle( ManagementServerOperations operations, ManagementClientSession session ) throws Throwable
	{
		// The deck is stored first, so if setPlayDeck throws, no campaign match is initiated and
		// the error propagates out of onHandle.
		operations.getAccountService().setPlayDeck( session, faction, deckIndex );

		return operations.getMatchService().initiateCampaignMatch( session, getSessionKey(), faction, chapterId, missionId );
	}
}
