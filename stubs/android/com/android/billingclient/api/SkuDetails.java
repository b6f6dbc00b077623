// Stand-in for com.android.billingclient.api.SkuDetails (Google Play Billing Library 4.x): a SKU and its price. Every SKU
// of the stand-in store has the same price.
package com.android.billingclient.api;

public class SkuDetails
{
	
	private final String sku;
	
	SkuDetails( String sku )
	{
		this.sku = sku;
	}
	
	public String getSku( )
	{
		return sku;
	}
	
	public String getPrice( )
	{
		return "$0.99";
	}
	
	public long getPriceAmountMicros( )
	{
		return 990000;
	}
	
	public String getPriceCurrencyCode( )
	{
		return "USD";
	}
	
} // End SkuDetails
