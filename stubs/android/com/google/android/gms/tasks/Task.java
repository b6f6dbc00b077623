// Stand-in for com.google.android.gms.tasks.Task (Google Play services): a task that is already
// complete, with a result or an exception. Listeners are called at once on the calling thread.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult>
{
	
	private final TResult	result;
	private final Exception	exception;
	
	/**
	 * A task that failed has an exception and no result.
	 */
	public Task( TResult result , Exception exception )
	{
		this.result = result;
		this.exception = exception;
	}
	
	public boolean isSuccessful( )
	{
		return exception == null;
	}
	
	public TResult getResult( )
	{
		return result;
	}
	
	public Exception getException( )
	{
		return exception;
	}
	
	public Task<TResult> addOnSuccessListener( Activity activity , OnSuccessListener<? super TResult> listener )
	{
		
		if( isSuccessful() )
		{
			listener.onSuccess( result );
		}
		return this;
		
	}
	
	public Task<TResult> addOnFailureListener( Activity activity , OnFailureListener listener )
	{
		
		if( !isSuccessful() )
		{
			listener.onFailure( exception );
		}
		return this;
		
	}
	
	public Task<TResult> addOnCompleteListener( OnCompleteListener<TResult> listener )
	{
		
		listener.onComplete( this );
		return this;
		
	}
	
} // End Task
