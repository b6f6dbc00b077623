/*
 * Runs onComplete once onSuccess has been called totalCount times; every later call runs it again.
 */
package com.jalrilin.kd.client;

public class Batch
{

	private Runnable	onComplete;
	private int			successCount;
	private int			totalCount;
	
	public Batch( Runnable onComplete , int totalCount )
	{

		this.onComplete		= onComplete;
		this.successCount	= 0;
		this.totalCount		= totalCount;
		
	}
	
	public void onSuccess( )
	{
		
		if( ++successCount >= totalCount )
		{
			onComplete.run();
		}
		
	}
	
}
