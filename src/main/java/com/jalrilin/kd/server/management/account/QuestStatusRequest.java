/*
 * Requests quest status for one faction: onHandle passes the session and faction number to
 * loadQuestStatus and returns its LoadQuestsResult, which pairs the faction's quests with the
 * completed quest states.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class QuestStatusRequest
	extends Request<ManagementClientSession,ManagementServerOperations,LoadQuestsResult>
{
	private static final long serialVersionUID = 1L;

	private int faction;

	/**
	 * When built this way, faction stays at its default of 0.
	 */
	protected QuestStatusRequest()
	{
	}

	public QuestStatusRequest( int faction )
	{
		this.faction = faction;
	}

	@Override
	protected LoadQuestsResult onHandle( ManagementServerOperations serverOperations , ManagementClientSession clientSession )
		throws Throwable
	{
		return serverOperations.getAccountService().loadQuestStatus( clientSession , faction );
	}
}
