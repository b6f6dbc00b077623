package com.jalrilin.kd.client.ui.screen;

import static com.jalrilin.kd.host.AndroidHost.field;

import com.jalrilin.kd.client.GameClient;
import com.jalrilin.kd.client.android.MainActivity;
import com.jalrilin.kd.client.service.AccountService;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.host.AndroidHost;

/**
 * The start of the job tests: the program through the host, signed in to a new account
 */
public final class Players
{

	/**
	 * Starts the program, taps a sign-in button (button_local: guest, button: the stand-in Google
	 * account) and makes a new account on the link screen, unless the sign-in has one already
	 */
	public static AndroidHost signIn( final String button , final String alias ) throws Exception
	{
		AndroidHost host = AndroidHost.launch( );
		host.tap( button );
		for( int frame = 0 ; "signin".equals( host.screen( ) ) && frame < 1000 ; frame++ )
		{
			host.frame( );
		}
		host.settle( );
		if( host.texts( ).contains( "[New Account]" ) )
		{
			host.tap( "New Account" );
		}
		if( "link".equals( host.screen( ) ) )
		{
			host.tap( "alias" );
			host.type( alias );
			host.tap( "Continue" );
		}
		host.untilScreen( "main" , 30 );
		return host;
	}

	/**
	 * Runs frames until a visible text contains the given one
	 */
	public static void until( final AndroidHost host , final String text ) throws Exception
	{
		for( int frame = 0 ; !host.texts( ).toString( ).contains( text ) ; frame++ )
		{
			if( frame > 1000 )
			{
				throw new AssertionError( text + " not shown on " + host.screen( ) + ": " + host.texts( ) );
			}
			host.frame( );
		}
		host.settle( );
	}

	/**
	 * Taps the control once it shows
	 */
	public static void tap( final AndroidHost host , final String text ) throws Exception
	{
		until( host , text );
		host.tap( text );
	}

	/**
	 * The client's account service, which holds what the server answered
	 */
	public static AccountService account( final AndroidHost host ) throws Exception
	{
		return ( ( ClientServices )field( client( host ) , GameClient.class , "services" ) ).getAccountService( );
	}

	public static Object client( final AndroidHost host ) throws Exception
	{
		return field( host.getActivity( ) , MainActivity.class , "client" );
	}

}

// End of File
