/*
 * Client request with no fields; on the server it returns the match service's region details, a
 * map from region to ping address and ports, without reading the session.
 */
package com.jalrilin.kd.server.management.match;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class GetMatchServerRegionDetailsRequest extends Request< ManagementClientSession, ManagementServerOperations, MatchServerRegionDetails >
{
	private static final long serialVersionUID = 1L;

	@Override
	protected MatchServerRegionDetails onHandle( ManagementServerOperations operations, ManagementClientSession session ) throws Throwable
	{
		return operations.getMatchService().getMatchServerRegionDetails();
	}
}
