// Stand-in for com.google.android.gms.auth.api.identity.SignInClient (Google Identity Services one-tap sign-in). The device
// holds one stand-in Google account, authorised and always offered: beginSignIn succeeds with a pending intent for the
// account chooser, the activity that starts it gets the chooser's answer in onActivityResult, and
// getSignInCredentialFromIntent turns that answer into the account's credential.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class SignInClient
{
	
	/**
	 * The Google ID token of the stand-in account.
	 */
	public static final String	STAND_IN_ID_TOKEN	= "stand-in-google-account";
	
	private final Activity		activity;
	
	SignInClient( Activity activity )
	{
		this.activity = activity;
	}
	
	public Task<BeginSignInResult> beginSignIn( BeginSignInRequest request )
	{
		
		final Intent chooser = new Intent( SignInClient.class.getName() ).setPackage( activity.getPackageName() );
		return new Task<BeginSignInResult>( new BeginSignInResult( PendingIntent.getActivity( activity , 0 , chooser , PendingIntent.FLAG_IMMUTABLE ) ) , null );
		
	}
	
	/**
	 * The chooser's answer holds no data when it was closed without one.
	 */
	public SignInCredential getSignInCredentialFromIntent( Intent data ) throws ApiException
	{
		
		if( data == null )
		{
			throw new ApiException( "No sign-in credential in the result." );
		}
		return new SignInCredential( STAND_IN_ID_TOKEN );
		
	}
	
} // End SignInClient
