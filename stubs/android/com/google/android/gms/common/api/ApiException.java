// Stand-in for com.google.android.gms.common.api.ApiException (Google Play services): a failed call to a Play services API.
package com.google.android.gms.common.api;

public class ApiException extends Exception
{
	
	private static final long serialVersionUID = 1L;
	
	public ApiException( String message )
	{
		super( message );
	}
	
} // End ApiException
