/*
 * Completes a product purchase: the request carries an item id, a transaction id and metadata, and
 * onHandle hands them with the session to processProductPurchaseOrder and returns the AccountItems
 * that method yields.
 */
package com.jalrilin.kd.server.management.account.payment;

import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.kd.account.AccountItems;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.session.ManagementClientSession;

public class ProductProcessPurchaseOrderRequest
	extends Request<ManagementClientSession,ManagementServerOperations,AccountItems>
{
	private static final long serialVersionUID = 1L;

	private String itemId;
	/**
	 * Same long type as the transaction id in PurchaseOrderInitiation, which
	 * initiateProductPurchaseOrder returns; it stays 0 when the no-argument constructor is used.
	 */
	private long transactionId;
	private PurchaseOrderMetadata metadata;

	protected ProductProcessPurchaseOrderRequest()
	{
	}

	public ProductProcessPurchaseOrderRequest( String itemId , long transactionId , PurchaseOrderMetadata metadata )
	{
		this.itemId = itemId;
		this.transactionId = transactionId;
		this.metadata = metadata;
	}

	@Override
	protected AccountItems onHandle( ManagementServerOperations serverOperations , ManagementClientSession clientSession )
		throws Throwable
	{
		return serverOperations.getAccountService().processProductPurchaseOrder( clientSession , itemId , transactionId , metadata );
	}
}
