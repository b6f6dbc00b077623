/*
 * Exercises the main screen after a new guest is made. It switches faction, saves settings to the
 * default preferences, opens a community link and shows an account message held on the server. It
 * also covers logging out and deleting the account. Server-side checks go through the account
 * store that Steps.standIn returns, read by reflection. Logging out and deleting end the process,
 * so untilExit installs a security manager that turns the exit into an exception and reports its
 * status.
 */
package com.jalrilin.kd.client.ui.screen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalrilin.infinity.Attributes;
import com.jalrilin.kd.account.AccountMessage;
import com.jalrilin.kd.client.android.AndroidGameClient;
import com.jalrilin.kd.host.AndroidHost;
import com.jalrilin.photon.ui.UICheckBox;
import com.jalrilin.photon.ui.UISlider;

import java.security.Permission;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen's own jobs, from the start through a new guest account
 */
@RunWith( RobolectricTestRunner.class )
public class MainScreenJobsTest
{

	@Test
	public void theMainScreenSwitchesFactionStoresSettingsAndOpensACommunityLink( ) throws Exception
	{
		AndroidHost host = AndroidHost.launch( );
		Steps.newGuest( host , "Settler" );
		host.tap( "Humans" );
		// The faction button showed Humans and, once tapped, offers Undead.
		assertTrue( host.texts( ).toString( ) , host.texts( ).contains( "[Undead]" ) );
		host.tap( "Settings" );
		// One check box tap and one slider tap are expected to leave tips off and music at 50, as
		// read below.
		Steps.tap( host , UICheckBox.class );
		Steps.tap( host , UISlider.class );
		host.tap( "Continue" );
		// One more frame runs after Continue before the stored preferences are read.
		host.frames( 1 );
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( host.getActivity( ) );
		assertEquals( "false" , preferences.getString( "tips-enabled" , "" ) );
		assertEquals( "50" , preferences.getString( "music-volume" , "" ) );
		host.tap( "Settings" );
		host.tap( "Community" );
		host.tap( "sm_discord" );
		// The link opens as an ACTION_VIEW intent, which the Robolectric shadow records instead of
		// starting anything.
		Intent intent = shadowOf( host.getActivity( ) ).getNextStartedActivity( );
		assertEquals( Intent.ACTION_VIEW , intent.getAction( ) );
		assertEquals( "https://chat.example/invite" , intent.getDataString( ) );
	}

	/**
	 * A message the server holds for the account shows at the next sign-in; logging out tells the
	 * server and ends the process
	 */
	@SuppressWarnings( "unchecked" )
	@Test
	public void accountMessagesShowAndLoggingOutEndsTheGame( ) throws Exception
	{
		AndroidHost host = AndroidHost.launch( );
		Steps.newGuest( host , "Reader" );
		Object accounts = Steps.standIn( );
		// The message is added straight to the server's account record, so it can only show at the
		// next sign-in.
		Object account = Steps.call( accounts , accounts.getClass( ) , "findByAlias" , "Reader" );
		( ( List< AccountMessage > )AndroidHost.field( account , account.getClass( ) , "messages" ) ).add( new AccountMessage( "Welcome back" , new Attributes< String >( ) ) );
		// A fresh launch signs in again, which delivers the held message.
		host = Steps.launch( false , true );
		host.tap( "button_local" );
		host.untilScreen( "main" , 30 );
		assertTrue( host.texts( ).toString( ) , host.texts( ).contains( "Welcome back" ) );
		host.tap( "Continue" );
		Object accountService = AndroidHost.field( Steps.client( host ) , AndroidGameClient.class , "accountService" );
		// The session key is taken before logging out so the server's session table can be checked
		// afterwards.
		String sessionKey = ( String )Steps.call( accountService , accountService.getClass( ) , "getSessionKey" );
		// Log Out is tapped twice, and the process must then end with status 0.
		assertEquals( 0 , untilExit( host , "Log Out" , "Log Out" ) );
		// After logging out, the server no longer finds the session.
		assertNull( Steps.call( accounts , accounts.getClass( ) , "findSession" , sessionKey ) );
	}

	/**
	 * Deleting the account takes two confirmations; its closing message logs out, and the device's
	 * guest sign-in no longer finds an account
	 */
	@Test
	public void deletingTheAccountRemovesItFromTheServer( ) throws Exception
	{
		AndroidHost host = AndroidHost.launch( );
		Steps.newGuest( host , "Leaver" );
		Steps.accountShown( host );
		// The two Delete Account taps and the DELETE tap make up the confirmations.
		host.tap( "Delete Account" );
		host.tap( "Delete Account" );
		host.tap( "DELETE" );
		host.frames( 1 );
		assertTrue( host.texts( ).toString( ) , host.texts( ).contains( "Your account has been deleted." ) );
		// Continue on the closing message ends the process with status 0.
		assertEquals( 0 , untilExit( host , "Continue" ) );
		Object accounts = Steps.standIn( );
		assertNull( Steps.call( accounts , accounts.getClass( ) , "findByAlias" , "Leaver" ) );
		host = Steps.launch( false , true );
		host.tap( "button_local" );
		// Guest sign-in on this device now reaches the link screen, as on a device with no
		// account.
		host.untilScreen( "link" , 30 );
	}

	/**
	 * Taps the texts in turn, then runs frames until the game ends the process; gives its status
	 */
	private static int untilExit( final AndroidHost host , final String... texts ) throws Exception
	{
		// A one-element array lets the anonymous security manager hand the status back.
		final int[] exit = { -1 };
		// Every permission check passes, so only exit is intercepted.
		System.setSecurityManager( new SecurityManager( )
		{

			@Override
			public void checkPermission( final Permission permission )
			{
			}

			@Override
			public void checkPermission( final Permission permission , final Object context )
			{
			}

			@Override
			public void checkExit( final int status )
			{
				exit[0] = status;
				// Throwing keeps System.exit from ending the test JVM once the status is noted.
				throw new SecurityException( "The process ends with " + status );
			}

		} );
		try
		{
			for( String text : texts )
			{
				host.tap( text );
			}
			// Stops at the first exit or after 600 frames; with no exit, the result stays -1.
			for( int frame = 0; exit[0] < 0 && frame < 600; frame++ )
			{
				host.frame( );
			}
		}
		finally
		{
			// Removed even when a tap throws, so later tests run without it.
			System.setSecurityManager( null );
		}
		return exit[0];
	}

}

// End of File
