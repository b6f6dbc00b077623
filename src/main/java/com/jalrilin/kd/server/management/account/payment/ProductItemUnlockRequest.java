/*
 * Unlocks an item for the calling account: the request names an item type, an item id and a
 * faction number, and onHandle passes them with the session to processProductUnlockItem and
 * returns the AccountItems that method yields.
 */
package com.jalrilin.kd.server.management.account.payment;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.account.AccountItems;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class ProductItemUnlockRequest
	extends Request<ManagementClientSession,ManagementServerOperations,AccountItems>
{
	private static final long serialVersionUID = 1L;

	private String itemType;
	private String itemId;
	private int faction;

	/**
	 * The no-argument constructor leaves both strings null and faction 0.
	 */
	protected ProductItemUnlockRequest()
	{
	}

	public ProductItemUnlockRequest( String itemType , String itemId , int faction )
	{
		this.itemType = itemType;
		this.itemId = itemId;
		this.faction = faction;
	}

	@Override
	protected AccountItems onHandle( ManagementServerOperations serverOperations , ManagementClientSession clientSession )
		throws Throwable
	{
		return serverOperations.getAccountService().processProductUnlockItem( clientSession , itemType , itemId , faction );
	}
}
