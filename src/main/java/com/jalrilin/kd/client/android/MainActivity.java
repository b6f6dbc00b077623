/*
 * Hosts the game as a full-screen Android activity and runs Google One Tap sign-in for it.
 * onCreate builds an AndroidGameClient and shows its view, and the lifecycle callbacks pass pause,
 * resume, focus and destroy on to it. login stores the receiver, the forced flag and the one-tap
 * client, then starts a request whose result comes back through onActivityResult, which gives the
 * ID token to the waiting receiver. A failed unforced attempt is retried once with every account
 * through handleLoginError.
 */
package com.jalrilin.kd.client.android;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class MainActivity extends AppCompatActivity
{

	// Google Sign-In Constants
    private static final int REQUEST_ONE_TAP_SIGN_IN	= 1;
    /**
     * Holds "true" or "false" as a string. A missing key counts as a first login, and the key is
     * set to "false" once a token is delivered.
     */
    private static final String FISRT_LOG_IN_KEY		= "FIRST_LOGIN";
    
	private AndroidGameClient			client;
	
	private GoogleLoginTokenReceiver	loginTokenReceiver;
	/**
	 * Decides whether handleLoginError retries with every account or reports the failure.
	 */
	private boolean						accountSelectionForced;
	/**
	 * Replaced on each login call and read again in onActivityResult to decode the returned
	 * credential.
	 */
	private SignInClient				oneTapClient;
	private BeginSignInRequest			signInRequest;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		System.out.println( "1" );
		
		super.onCreate( savedInstanceState );
		
		System.out.println( "2" );
		
		// Immersive Experience
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ,
		WindowManager.LayoutParams.FLAG_FULLSCREEN );
        this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
		// Hide the ActionBar
		try
		{
			this.getSupportActionBar().hide();
		}
		catch( Throwable t )
		{
			
		}
		
		System.out.println( "3" );
		
		// The client is initialised before its view becomes the content, and it is given the same
		// default preferences that login reads.
		client = new AndroidGameClient( this , PreferenceManager.getDefaultSharedPreferences( this ) );
		client.initialise();
		
		System.out.println( "4" );
		
		this.setContentView( client.getView() );
		
		System.out.println( "5" );
		
		// Print refresh rate to console
		System.out.println( "Refresh rate: " + getWindowManager().getDefaultDisplay().getRefreshRate() );
		
	} // End onCreate
	
	@Override
	protected void onPause( )
	{
		
		if( client != null )
		{
			client.onActivityPaused();
		}
		
		super.onPause();
		
	} // End onPause
	
	@Override
	protected void onResume( )
	{
		
		if( client != null )
		{
			client.onActivityResumed();
		}
		
		super.onResume();
		
	} // End onResume
	
	@Override
	protected void onDestroy( )
	{
		
		client.terminateClient();
		
		super.onDestroy();
		
	} // End onDestroy
	
	@Override
	protected void onActivityResult( int requestCode , int resultCode , Intent data )
	{
		
		super.onActivityResult( requestCode , resultCode , data );
		
		switch( requestCode )
		{
			case REQUEST_ONE_TAP_SIGN_IN:
				
				// Any result other than RESULT_OK goes to handleLoginError, so an unforced attempt
				// is retried with every account shown.
				if( resultCode == Activity.RESULT_OK )
				{
					try
					{
						
						// Get the token
						SignInCredential	credential	= oneTapClient.getSignInCredentialFromIntent( data );
						String				idToken		= credential.getGoogleIdToken();
						
						if( idToken != null )
						{
							if( loginTokenReceiver != null )
							{
								
								// Filter by authorized accounts next time
								SharedPreferences			preferences	= PreferenceManager.getDefaultSharedPreferences( this );
								SharedPreferences.Editor	editor		= preferences.edit();
								
								// Stored as a string to match the Boolean.parseBoolean read in
								// login; apply writes it in the background.
								editor.putString( FISRT_LOG_IN_KEY , "false" );
								editor.apply();
								
								// Receive the token
								loginTokenReceiver.onToken( idToken );
								// Cleared so that a later result finds no receiver and is reported
								// instead of delivering a second token.
								loginTokenReceiver = null;	
								
							}
							else
							{
								reportLoginError( new Exception( "No token receiver." ) );
							}
				            
						}
						else
						{
							
							// Need a token
							handleLoginError( new Exception( "ID Token NULL" ) );

							
						}
						
					}
					catch( ApiException e )
					{
						
						// Handle API exception
						handleLoginError( e );
						
					}
					
				}
				else
				{
				
					// Handle unknown login failure
					handleLoginError( new Exception( "Failed to log in. Result code: " + resultCode + "." ) );
					
				}
				
				break;
			
		} // End switch

	} // End onActivityResult

	/**
	 * While a receiver is waiting and the attempt was not forced, the login is retried with every
	 * account shown. Failures of that forced attempt go to reportLoginError, not here.
	 */
	private void handleLoginError( Exception e )
	{
		
		if( loginTokenReceiver != null && !accountSelectionForced )
		{
			
			// Attempt manual login
			System.out.println( "Auto login attempt failed with authorized accounts. Retrying with all accounts:" );
			e.printStackTrace( System.out );
			// Reuses the waiting receiver. Passing true both shows every account and sets
			// accountSelectionForced, so each unforced attempt gets at most one retry.
			login( loginTokenReceiver , true );
			
		}
		else
		{
			
			// No receiver to retry for. Report error.
			reportLoginError( e );
			
		}
		
	}
	
	/**
	 * Shows the error through the client when there is one, prints the trace and shows a long
	 * toast.
	 */
	private void reportLoginError( Exception e )
	{
		
		if( client != null )
		{
			client.displayErrorAndroid( e );
		}
		
		e.printStackTrace( System.out );
		
		Toast.makeText( this , "Google login failed. Try clearing app data cache and retrying." , Toast.LENGTH_LONG ).show();
		
	}
	
	@Override
	protected void onPostCreate( Bundle savedInstanceState )
	{
		
		super.onPostCreate( savedInstanceState );
		
	} // End onPostCreate
	
	/**
	 * Keeps the receiver and flag for the later callbacks, then asks One Tap for a Google ID token
	 * only, with password sign-in turned off.
	 */
	protected void login( GoogleLoginTokenReceiver loginTokenReceiver , boolean forceAccountSelection )
	{
		
		try
		{
		
			this.loginTokenReceiver = loginTokenReceiver;
			this.accountSelectionForced = forceAccountSelection;
			
			// Get the last log in preference
			SharedPreferences	preferences	= PreferenceManager.getDefaultSharedPreferences( this );
			boolean				firstLogin	= Boolean.parseBoolean( preferences.getString( FISRT_LOG_IN_KEY , "true" ) );

			System.out.println( "First login: " + firstLogin );
			System.out.println( "Force account selection: " + forceAccountSelection );
			
			// A missing key reads as true, so the first call offers all accounts. Example: after a
			// token has been saved, firstLogin is false, and an unforced call gets true here,
			// which limits the list to accounts already authorized.
			boolean filterAuthorized = !firstLogin && !forceAccountSelection;
			
			System.out.println( "Filter by authorized accounts: " + filterAuthorized );
			
			// Choose authentication providers
			oneTapClient	= Identity.getSignInClient( this );
			signInRequest	= BeginSignInRequest.builder()
					.setPasswordRequestOptions( BeginSignInRequest.PasswordRequestOptions.builder()
                    					.setSupported( false )
                    					.build() )
					.setGoogleIdTokenRequestOptions( BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        		.setSupported( true )
                        		.setServerClientId( "YOUR_SERVER_CLIENT_ID" )
                        		.setFilterByAuthorizedAccounts( filterAuthorized )
                        		.build() )
                            .setAutoSelectEnabled( true )
					.build();
			
			// beginSignIn only prepares the picker. Its pending intent is launched here, and the
			// chosen credential comes back through onActivityResult. Both listeners are registered
			// against this activity.
			oneTapClient.beginSignIn( signInRequest ).addOnSuccessListener( this, new OnSuccessListener<BeginSignInResult>( )
			{
				
				@Override
				public void onSuccess( BeginSignInResult result )
				{
					try
					{
						startIntentSenderForResult( result.getPendingIntent().getIntentSender() , REQUEST_ONE_TAP_SIGN_IN , null, 0, 0, 0 );
					}
					catch ( IntentSender.SendIntentException e )
					{
						
						// A forced attempt is reported and an unforced one goes to
						// handleLoginError to be retried; the failure listener and the outer catch
						// split the same way.
						if( forceAccountSelection )
						{
							reportLoginError( e );
						}
						else
						{
							handleLoginError( e );
						}
						
					}
				}
			})
			.addOnFailureListener( this , new OnFailureListener( )
			{
				
				@Override
				public void onFailure( Exception e )
				{
					
					if( forceAccountSelection )
					{
						reportLoginError( e );
					}
					else
					{
						handleLoginError( e );
					}
					
				}
			} );
			
		}
		catch( Exception e )
		{
			
			if( forceAccountSelection )
			{
				reportLoginError( e );
			}
			else
			{
				handleLoginError( e );
			}
			
		}
			
	} // End login

	@Override
    public void onWindowFocusChanged(boolean hasFocus )
	{
        
        super.onWindowFocusChanged( hasFocus );
        
        // The client is told only when focus is gained, never when it is lost.
        if( hasFocus )
        {
        	client.onWindowFocus();
        }
        
	}
	
} // End MainActivity
