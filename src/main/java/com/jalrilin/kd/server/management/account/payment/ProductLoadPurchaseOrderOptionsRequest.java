/*
 * Fetches the purchase order options for one platform string and returns them as a
 * PurchaseOrderOptions, a Transferable interface with no members of its own.
 */
package com.jalrilin.kd.server.management.account.payment;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class ProductLoadPurchaseOrderOptionsRequest
	extends Request<ManagementClientSession,ManagementServerOperations,PurchaseOrderOptions>
{
	private static final long serialVersionUID = 1L;

	private String platform;

	protected ProductLoadPurchaseOrderOptionsRequest()
	{
	}

	public ProductLoadPurchaseOrderOptionsRequest( String platform )
	{
		this.platform = platform;
	}

	@Override
	protected PurchaseOrderOptions onHandle( ManagementServerOperations serverOperations , ManagementClientSession clientSession )
		throws Throwable
	{
		// The session is not passed on, so the lookup depends only on the platform value that this
		// request carries.
		return serverOperations.getAccountService().loadProductPurchaseOrderOptions( platform );
	}
}
