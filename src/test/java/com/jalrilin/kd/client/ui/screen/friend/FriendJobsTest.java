/*
 * Walks the friend list through the test host. A guest signs in and a second account is registered
 * directly on the management server. The guest fails to add an unknown alias, then adds the new
 * account and challenges it into match preparation. Finally the guest cancels the challenge and
 * removes the friend.
 */
package com.jalrilin.kd.client.ui.screen.friend;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrilin.infinity.call.request.socket.SocketRequestCaller;
import com.jalrilin.infinity.call.socket.DefaultSocketFactoryProvider;
import com.jalrilin.kd.client.ui.screen.Players;
import com.jalrilin.kd.host.AndroidHost;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.account.AccountRegistrationEmailPasswordRequest;
import com.jalrilin.kd.server.management.session.ManagementClientSession;
import com.jalrilin.kd.stub.server.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class FriendJobsTest
{

	/**
	 * Another player registers; the friend list takes them by alias (not an unknown one), a
	 * challenge opens match preparation against them, and they are removed
	 */
	@Test
	public void aFriendIsAddedChallengedAndRemoved( ) throws Throwable
	{
		AndroidHost host = Players.signIn( "button_local" , "Fred" );
		// Fern is registered with a socket request to the management server at StubServers.HOST
		// instead of through the UI, so a second player exists without a second client.
		new SocketRequestCaller< ManagementClientSession , ManagementServerOperations >( StubServers.HOST , StubServers.MANAGEMENT_PORT , new DefaultSocketFactoryProvider( ) ).send( "" , new AccountRegistrationEmailPasswordRequest( "fern@example.com" , "password" , "Fern" , "en" , "" ) );
		host.tap( "Friends" );
		Players.tap( host , "Add Friend" );
		host.tap( "friend-alias-field" );
		host.type( "Nobody" );
		host.tap( "Confirm" );
		// Tapping the message waits for it to show and dismisses it before Cancel closes the add
		// dialog.
		Players.tap( host , "No other player has this alias." );
		host.tap( "Cancel" );
		host.tap( "Add Friend" );
		host.tap( "friend-alias-field" );
		host.type( "Fern" );
		host.tap( "Confirm" );
		Players.tap( host , "Fern" );
		host.tap( "Challenge" );
		Players.tap( host , "Continue" );
		assertTrue( host.texts( ).toString( ) , host.texts( ).contains( "Friendly Match" ) );
		host.tap( "Challenge" );
		// Challenging starts a wait for the friend, which Cancel ends; Back and Friends then lead
		// back to the list.
		Players.tap( host , "Waiting for your friend..." );
		Players.tap( host , "Cancel" );
		Players.tap( host , "Back" );
		Players.tap( host , "Friends" );
		Players.tap( host , "Fern" );
		host.tap( "Remove" );
		// The second Remove confirms the removal.
		host.tap( "Remove" );
		Players.until( host , "Add Friend" );
		assertFalse( host.texts( ).toString( ) , host.texts( ).contains( "Fern" ) );
	}

}

// End of File
