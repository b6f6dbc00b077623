/*
 * Runs each sign-in path from a fresh launch through the test host. It covers a guest choosing an
 * alias, Google registration and sign-in, and a second device linking by account id and code. It
 * also covers e-mail registration, login and password reset on a keyboard-only device. Server
 * state is read or changed through the account store that Steps.standIn returns.
 * forgetGoogleAccount removes the game account tied to the device's Google token, so that Google
 * sign-in starts unregistered.
 */
package com.jalrilin.kd.client.ui.screen.main;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.auth.api.identity.SignInClient;
import com.jalrilin.kd.client.ui.screen.Screens;
import com.jalrilin.kd.host.AndroidHost;
import com.jalrilin.kd.server.management.account.token.google.GoogleAuthenticationToken;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sign-in jobs from the start: a guest, Google, linking by code, and e-mail and password
 */
@RunWith( RobolectricTestRunner.class )
public class SignInJobsTest
{

	@Test
	public void aGuestGetsANewAccountUnderAnAllowedAlias( ) throws Exception
	{
		AndroidHost host = AndroidHost.launch( );
		host.tap( "button_local" );
		host.tap( "alias" );
		host.type( "ab" );
		host.tap( "Continue" );
		// Two letters fail the length rule.
		assertTrue( host.texts( ).toString( ) , host.texts( ).contains( "An alias needs at least 3 characters." ) );
		Steps.tapOutsideDialog( host );
		// The alias field now shows its text, ab, so it is tapped by that text to type more.
		host.tap( "ab" );
		host.type( "_" );
		host.tap( "Continue" );
		// ab_ fails the letters-and-numbers rule.
		assertTrue( host.texts( ).toString( ) , host.texts( ).contains( "An alias may only use letters and numbers." ) );
		Steps.tapOutsideDialog( host );
		host.tap( "ab_" );
		// DELETE removes the last character: ab_ becomes ab, and typing Guest then gives abGuest.
		host.tap( "DELETE" );
		host.type( "Guest" );
		host.tap( "Continue" );
		host.untilScreen( "main" , 30 );
		assertTrue( Steps.accountShown( host ).contains( "abGuest" ) );
	}

	/**
	 * A new Google account registers; then it signs in; a device's guest account takes on the
	 * Google account that has none
	 */
	@Test
	public void googleSignInRegistersSignsInAndContinuesTheGuest( ) throws Exception
	{
		AndroidHost host = AndroidHost.launch( );
		forgetGoogleAccount( );
		host.tap( "button" );
		host.untilScreen( "link" , 30 );
		host.tap( "New Account" );
		host.tap( "alias" );
		host.type( "Googler" );
		host.tap( "Continue" );
		host.untilScreen( "main" , 30 );
		// A relaunch signs in with the now registered Google account and goes straight to main.
		host = Steps.launch( true , true );
		host.tap( "button" );
		host.untilScreen( "main" , 30 );
		assertTrue( Steps.accountShown( host ).contains( "Googler" ) );
		// The Google account is left without a game account again, so the guest made next can take
		// it on.
		forgetGoogleAccount( );
		host = Steps.launch( true , true );
		Steps.newGuest( host , "Guestling" );
		host = Steps.launch( false , true );
		// Google sign-in on the device whose guest is Guestling lands on Guestling's account.
		host.tap( "button" );
		host.untilScreen( "main" , 30 );
		assertTrue( Steps.accountShown( host ).contains( "Guestling" ) );
	}

	@Test
	public void anotherDeviceSignsInToTheAccountWithItsLinkingCode( ) throws Exception
	{
		AndroidHost host = AndroidHost.launch( );
		forgetGoogleAccount( );
		Steps.newGuest( host , "Linker" );
		List< String > shown = Steps.accountShown( host );
		// The account screen lists each value directly after its label.
		String id = shown.get( shown.indexOf( "Account ID" ) + 1 );
		host.tap( "Get Linking Code" );
		shown = host.texts( );
		// The code follows its label in the same way.
		String code = shown.get( shown.indexOf( "Linking Code" ) + 1 );
		host = Steps.launch( true , true );
		host.tap( "button" );
		host.untilScreen( "link" , 30 );
		host.tap( "Link Account" );
		host.tap( "id" );
		host.type( id );
		host.tap( "code" );
		// An extra 0 makes the code wrong, to check the refusal.
		host.type( code + "0" );
		host.tap( "Link" );
		assertTrue( host.texts( ).toString( ) , host.texts( ).contains( "Incorrect account id or linking code." ) );
		Steps.tapOutsideDialog( host );
		host.tap( code + "0" );
		// DELETE drops the added 0, and ENTER is pressed before Link.
		host.tap( "DELETE" );
		host.tap( "ENTER" );
		host.tap( "Link" );
		host.untilScreen( "main" , 30 );
		assertTrue( Steps.accountShown( host ).contains( "Linker" ) );
	}

	/**
	 * On a device with a keyboard and no touch screen, as the client's own navigation leads there
	 */
	@Test
	public void anEmailAccountRegistersLogsInAndResetsItsPassword( ) throws Exception
	{
		AndroidHost host = Steps.launch( false , false );
		Steps.navigate( host , Screens.LOGIN );
		host.tap( "Register" );
		Steps.keys( host , "mail@example.com" );
		host.tap( "password" );
		Steps.keys( host , "secret123" );
		host.tap( "confirm-password" );
		Steps.keys( host , "secret123" );
		host.tap( "alias" );
		Steps.keys( host , "mailer" );
		host.tap( "Confirm" );
		// Registration returns to login; the e-mail is typed without tapping a field first.
		host.untilScreen( "login" , 30 );
		Steps.keys( host , "mail@example.com" );
		host.tap( "password" );
		Steps.keys( host , "wrong1234" );
		host.tap( "Log in" );
		assertTrue( host.texts( ).toString( ) , host.texts( ).contains( "Incorrect email or password." ) );
		Steps.tapOutsideDialog( host );
		host.tap( "Reset Password" );
		host.untilScreen( "reset-password" , 30 );
		// The reset code is read from the server's account record for that e-mail, not from any
		// screen.
		Object accounts = Steps.standIn( );
		Object account = Steps.call( accounts , accounts.getClass( ) , "findByEmail" , "mail@example.com" );
		host.tap( "code" );
		Steps.keys( host , ( String )AndroidHost.field( account , account.getClass( ) , "resetCode" ) );
		host.tap( "password" );
		Steps.keys( host , "secret456" );
		host.tap( "confirm-password" );
		Steps.keys( host , "secret456" );
		host.tap( "Confirm" );
		host.untilScreen( "login" , 30 );
		Steps.keys( host , "mail@example.com" );
		host.tap( "password" );
		Steps.keys( host , "secret456" );
		host.tap( "Log in" );
		host.untilScreen( "main" , 30 );
		assertTrue( Steps.accountShown( host ).contains( "mailer" ) );
	}

	/**
	 * The device's one Google account has no game account yet
	 */
	@SuppressWarnings( "unchecked" )
	private static void forgetGoogleAccount( ) throws Exception
	{
		Object accounts = Steps.standIn( );
		// tokenKey is called with no owner object, on the device's Google ID token; the key it
		// returns is removed from the store's token map.
		Object key = Steps.call( null , accounts.getClass( ) , "tokenKey" , new GoogleAuthenticationToken( SignInClient.STAND_IN_ID_TOKEN ) );
		( ( Map< String , String > )AndroidHost.field( accounts , accounts.getClass( ) , "tokens" ) ).remove( key );
	}

}

// End of File
