// Stand-in for com.android.billingclient.api.BillingFlowParams (Google Play Billing Library 4.x): the product a purchase flow sells.
package com.android.billingclient.api;

public class BillingFlowParams
{
	
	SkuDetails skuDetails;
	
	public static Builder newBuilder( )
	{
		return new Builder();
	}
	
	public static class Builder
	{
		
		private final BillingFlowParams params = new BillingFlowParams();
		
		public Builder setSkuDetails( SkuDetails skuDetails )
		{
			params.skuDetails = skuDetails;
			return this;
		}
		
		public BillingFlowParams build( )
		{
			return params;
		}
		
	}
	
} // End BillingFlowParams
