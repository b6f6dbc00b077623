/*
 * Result of starting a purchase order: a virtual-currency flag and a transaction id, set together
 * by the public constructor and read through getters.
 */
package com.jalrilin.kd.server.management.account.payment;

import com.jalrilin.infinity.transfer.Transferable;

public class PurchaseOrderInitiation
	implements Transferable
{
	private static final long serialVersionUID = 1L;

	private boolean virtualCurrency;
	private long transactionId;

	/**
	 * Leaves the flag false and the transaction id 0.
	 */
	protected PurchaseOrderInitiation()
	{
	}

	public PurchaseOrderInitiation( boolean virtualCurrency , long transactionId )
	{
		this.virtualCurrency = virtualCurrency;
		this.transactionId = transactionId;
	}

	public boolean isVirtualCurrency()
	{
		return virtualCurrency;
	}

	public long getTransactionId()
	{
		return transactionId;
	}
}
