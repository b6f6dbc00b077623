/*
 * Request that does nothing on the server and returns null as its TransferableVoid result, so a
 * round trip only shows the server answers.
 */
package com.jalrilin.kd.server.match;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableVoid;

public class PingRequest extends Request<MatchClientSession,MatchServerOperations,TransferableVoid>
{
	private static final long serialVersionUID = 1L;
	
	@Override
	protected TransferableVoid onHandle(MatchServerOperations operations,MatchClientSession session) throws Throwable
	{
		return null;
	}
	
}
