/*
 * Fetches the friend list for the calling client: onHandle passes the whole session to the account
 * service's loadFriends and returns that method's list of FriendState unchanged as the request
 * result.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.TransferableList;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class LoadFriendsRequest
	extends Request<ManagementClientSession,ManagementServerOperations,TransferableList<FriendState>>
{
	/**
	 * Explicit serialization version, so the value does not depend on the default that Java would
	 * compute.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	protected TransferableList<FriendState> onHandle( ManagementServerOperations serverOperations , ManagementClientSession clientSession )
		throws Throwable
	{
		return serverOperations.getAccountService().loadFriends( clientSession );
	}
}
