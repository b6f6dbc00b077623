/*
 * Opens a card pack that the client names by item id: onHandle passes the session and packItemId
 * to the account service's openCardPack and returns the CardPack it produces.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.purchase.CardPack;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class OpenCardPackRequest
	extends Request<ManagementClientSession,ManagementServerOperations,CardPack>
{
	private static final long serialVersionUID = 1L;

	private String packItemId;

	/**
	 * Leaves packItemId null; only the public constructor sets it.
	 */
	protected OpenCardPackRequest()
	{
	}

	public OpenCardPackRequest( String packItemId )
	{
		this.packItemId = packItemId;
	}

	@Override
	protected CardPack onHandle( ManagementServerOperations serverOperations , ManagementClientSession clientSession )
		throws Throwable
	{
		return serverOperations.getAccountService().openCardPack( clientSession , packItemId );
	}
}
