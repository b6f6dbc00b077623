/*
 * Starts a product purchase: onHandle passes the session, item id and metadata to
 * initiateProductPurchaseOrder and returns a PurchaseOrderInitiation, which holds a transaction id
 * and a flag for whether virtual currency is used.
 */
package com.jalrilin.kd.server.management.account.payment;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class ProductInitiatePurchaseOrderRequest
	extends Request<ManagementClientSession,ManagementServerOperations,PurchaseOrderInitiation>
{
	private static final long serialVersionUID = 1L;

	private String itemId;
	/**
	 * PurchaseOrderMetadata is a Transferable interface with no members of its own, so any
	 * implementation of it can be carried here.
	 */
	private PurchaseOrderMetadata metadata;

	protected ProductInitiatePurchaseOrderRequest()
	{
	}

	public ProductInitiatePurchaseOrderRequest( String itemId , PurchaseOrderMetadata metadata )
	{
		this.itemId = itemId;
		this.metadata = metadata;
	}

	@Override
	protected PurchaseOrderInitiation onHandle( ManagementServerOperations serverOperations , ManagementClientSession clientSession )
		throws Throwable
	{
		return serverOperations.getAccountService().initiateProductPurchaseOrder( clientSession , itemId , metadata );
	}
}
