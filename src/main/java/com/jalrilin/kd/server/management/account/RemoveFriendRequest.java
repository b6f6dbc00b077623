/*
 * Removes a friend by alias for the calling client by calling the account service's removeFriend
 * with the session; the caller receives only a null void result.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableVoid;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class RemoveFriendRequest
	extends Request<ManagementClientSession,ManagementServerOperations,TransferableVoid>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Alias of the friend to remove, set only through the public constructor.
	 */
	private String alias;

	protected RemoveFriendRequest()
	{
	}

	public RemoveFriendRequest( String alias )
	{
		this.alias = alias;
	}

	@Override
	protected TransferableVoid onHandle( ManagementServerOperations serverOperations , ManagementClientSession clientSession )
		throws Throwable
	{
		serverOperations.getAccountService().removeFriend( clientSession , alias );

		// This line runs only if removeFriend returns without throwing; any exception leaves
		// onHandle through its throws Throwable clause.
		return null;
	}
}
