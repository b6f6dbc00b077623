// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library 4.x): a store
// where nothing is paid. The connection is OK, every SKU asked for has details, no purchase is owned
// and every purchase flow ends USER_CANCELED through the PurchasesUpdatedListener. Listeners are
// answered at once on the calling thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient
{
	
	public interface BillingResponseCode
	{
		int OK					= 0;
		int USER_CANCELED		= 1;
		int BILLING_UNAVAILABLE	= 2;
		int ITEM_ALREADY_OWNED	= 3;
		int ITEM_NOT_OWNED		= 4;
	}
	
	public interface SkuType
	{
		String INAPP = "inapp";
	}
	
	private final PurchasesUpdatedListener purchasesUpdatedListener;
	
	private BillingClient( PurchasesUpdatedListener purchasesUpdatedListener )
	{
		this.purchasesUpdatedListener = purchasesUpdatedListener;
	}
	
	public static Builder newBuilder( Context context )
	{
		return new Builder();
	}
	
	public void startConnection( BillingClientStateListener listener )
	{
		listener.onBillingSetupFinished( new BillingResult( BillingResponseCode.OK , "" ) );
	}
	
	public void querySkuDetailsAsync( SkuDetailsParams params , SkuDetailsResponseListener listener )
	{
		
		final List<SkuDetails> details = new ArrayList<SkuDetails>();
		for( String sku : params.skus )
		{
			details.add( new SkuDetails( sku ) );
		}
		listener.onSkuDetailsResponse( new BillingResult( BillingResponseCode.OK , "" ) , details );
		
	}
	
	public void queryPurchasesAsync( String skuType , PurchasesResponseListener listener )
	{
		listener.onQueryPurchasesResponse( new BillingResult( BillingResponseCode.OK , "" ) , new ArrayList<Purchase>() );
	}
	
	/**
	 * The flow starts, and the buyer leaves it without paying.
	 */
	public BillingResult launchBillingFlow( Activity activity , BillingFlowParams params )
	{
		
		purchasesUpdatedListener.onPurchasesUpdated( new BillingResult( BillingResponseCode.USER_CANCELED , "Purchase of " + params.skuDetails.getSku() + " cancelled." ) , null );
		return new BillingResult( BillingResponseCode.OK , "" );
		
	}
	
	/**
	 * No purchase is owned, so there is none to consume.
	 */
	public void consumeAsync( ConsumeParams params , ConsumeResponseListener listener )
	{
		listener.onConsumeResponse( new BillingResult( BillingResponseCode.ITEM_NOT_OWNED , "No purchase with token " + params.purchaseToken + "." ) , params.purchaseToken );
	}
	
	public static class Builder
	{
		
		private PurchasesUpdatedListener listener;
		
		public Builder setListener( PurchasesUpdatedListener listener )
		{
			this.listener = listener;
			return this;
		}
		
		/**
		 * No purchase is ever pending here.
		 */
		public Builder enablePendingPurchases( )
		{
			return this;
		}
		
		public BillingClient build( )
		{
			return new BillingClient( listener );
		}
		
	}
	
} // End BillingClient
