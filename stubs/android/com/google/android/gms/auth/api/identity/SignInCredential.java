// Stand-in for com.google.android.gms.auth.api.identity.SignInCredential (Google Identity Services): an account's Google ID token.
package com.google.android.gms.auth.api.identity;

public class SignInCredential
{
	
	private final String googleIdToken;
	
	SignInCredential( String googleIdToken )
	{
		this.googleIdToken = googleIdToken;
	}
	
	public String getGoogleIdToken( )
	{
		return googleIdToken;
	}
	
} // End SignInCredential
