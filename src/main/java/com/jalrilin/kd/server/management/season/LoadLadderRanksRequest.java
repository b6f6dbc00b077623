/*
 * Request a management client sends with a season string. On the server it asks the account
 * service to load that season's ladder ranks and returns that LoadLadderRanksResult unchanged.
 */
package com.jalrilin.kd.server.management.season;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class LoadLadderRanksRequest extends Request<ManagementClientSession,ManagementServerOperations,LoadLadderRanksResult>
{
	private static final long serialVersionUID = 1L;
	
	private String season;
	
	protected LoadLadderRanksRequest()
	{
		
	}
	
	public LoadLadderRanksRequest(String season)
	{
		this.season = season;
	}
	
	@Override
	protected LoadLadderRanksResult onHandle(ManagementServerOperations operations, ManagementClientSession session) throws Throwable
	{
		// The session is ignored, so the answer depends only on the season string.
		return operations.getAccountService().loadLadderRanks(season);
	}
}
