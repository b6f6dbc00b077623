/*
 * Sends a friend request to the given alias by passing the session and alias to the account
 * service's requestFriend; like RemoveFriendRequest, it carries one string and yields a null void
 * result.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableVoid;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class RequestFriendRequest
	extends Request<ManagementClientSession,ManagementServerOperations,TransferableVoid>
{
	private static final long serialVersionUID = 1L;

	private String alias;

	protected RequestFriendRequest()
	{
	}

	public RequestFriendRequest( String alias )
	{
		this.alias = alias;
	}

	@Override
	protected TransferableVoid onHandle( ManagementServerOperations serverOperations , ManagementClientSession clientSession )
		throws Throwable
	{
		serverOperations.getAccountService().requestFriend( clientSession , alias );

		// This line runs only if requestFriend did not throw; any exception leaves onHandle
		// through its throws Throwable clause.
		return null;
	}
}
