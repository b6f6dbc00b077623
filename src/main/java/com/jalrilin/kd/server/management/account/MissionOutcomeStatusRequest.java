/*
 * Reports a campaign mission outcome for the calling client: the request carries a mission id, a
 * faction number and a match record, and onHandle forwards all three, with the session, to the
 * account service's onReportCampaignMatchVictory. It yields no payload.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableVoid;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.match.MatchRecord;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class MissionOutcomeStatusRequest
	extends Request<ManagementClientSession,ManagementServerOperations,TransferableVoid>
{
	private static final long serialVersionUID = 1L;

	private String missionId;
	private int faction;
	private MatchRecord record;

	/**
	 * The no-argument constructor leaves missionId and record null and faction 0.
	 */
	protected MissionOutcomeStatusRequest()
	{
	}

	public MissionOutcomeStatusRequest( String missionId , int faction , MatchRecord record )
	{
		this.missionId = missionId;
		this.faction = faction;
		this.record = record;
	}

	@Override
	protected TransferableVoid onHandle( ManagementServerOperations serverOperations , ManagementClientSession clientSession )
		throws Throwable
	{
		serverOperations.getAccountService().onReportCampaignMatchVictory( clientSession , missionId , faction , record );

		// The result type is TransferableVoid and null is returned; the report call above is the
		// only effect.
		return null;
	}
}
