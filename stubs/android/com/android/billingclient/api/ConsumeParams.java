// Stand-in for com.android.billingclient.api.ConsumeParams (Google Play Billing Library 4.x): the token of the purchase to consume.
package com.android.billingclient.api;

public class ConsumeParams
{
	
	String purchaseToken;
	
	public static Builder newBuilder( )
	{
		return new Builder();
	}
	
	public static class Builder
	{
		
		private final ConsumeParams params = new ConsumeParams();
		
		public Builder setPurchaseToken( String purchaseToken )
		{
			params.purchaseToken = purchaseToken;
			return this;
		}
		
		public ConsumeParams build( )
		{
			return params;
		}
		
	}
	
} // End ConsumeParams
