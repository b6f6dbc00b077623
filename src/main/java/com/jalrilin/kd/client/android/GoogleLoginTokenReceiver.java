/*
 * MainActivity hands the Google ID token from a completed sign-in to onToken.
 */
package com.jalrilin.kd.client.android;

public interface GoogleLoginTokenReceiver
{
	
	void onToken( String token );
	
	void onError( Exception e );
	
} // End GoogleLoginTokenReceiver
