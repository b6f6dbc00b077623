// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing Library 4.x): a purchase the store holds. The
// stand-in store answers unpaid, so it never hands one out.
package com.android.billingclient.api;

import java.util.List;

public class Purchase
{
	
	public interface PurchaseState
	{
		int PURCHASED = 1;
	}
	
	private final List<String>	skus;
	private final String		purchaseToken;
	private final String		orderId;
	private final int			purchaseState;
	private final boolean		acknowledged;
	
	Purchase( List<String> skus , String purchaseToken , String orderId , int purchaseState , boolean acknowledged )
	{
		this.skus = skus;
		this.purchaseToken = purchaseToken;
		this.orderId = orderId;
		this.purchaseState = purchaseState;
		this.acknowledged = acknowledged;
	}
	
	public List<String> getSkus( )
	{
		return skus;
	}
	
	public String getPurchaseToken( )
	{
		return purchaseToken;
	}
	
	public String getOrderId( )
	{
		return orderId;
	}
	
	public int getPurchaseState( )
	{
		return purchaseState;
	}
	
	public boolean isAcknowledged( )
	{
		return acknowledged;
	}
	
} // End Purchase
