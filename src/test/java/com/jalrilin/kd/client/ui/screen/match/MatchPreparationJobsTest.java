package com.jalrilin.kd.client.ui.screen.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalrilin.infinity.call.channel.ChannelActions;
import com.jalrilin.infinity.call.channel.ChannelListener;
import com.jalrilin.infinity.call.channel.socket.SocketChannelManager;
import com.jalrilin.infinity.call.request.socket.SocketRequestCaller;
import com.jalrilin.infinity.call.socket.DefaultSocketFactoryProvider;
import com.jalrilin.kd.account.Account;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.ui.screen.Players;
import com.jalrilin.kd.client.ui.screen.campaign.CampaignJobsTest;
import com.jalrilin.kd.host.AndroidHost;
import com.jalrilin.kd.match.instance.MatchEvent;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.account.AccountLogInResult;
import com.jalrilin.kd.server.management.account.token.AccountLogInWithTokenRequest;
import com.jalrilin.kd.server.management.account.token.AccountRegistrationWithTokenRequest;
import com.jalrilin.kd.server.management.account.token.guest.GuestAuthenticationToken;
import com.jalrilin.kd.server.management.match.FriendlyMatchInitiationRequest;
import com.jalrilin.kd.server.management.match.MatchConnectionProperties;
import com.jalrilin.kd.server.management.session.ManagementClientSession;
import com.jalrilin.kd.server.match.MatchChannel;
import com.jalrilin.kd.server.match.MatchClientSession;
import com.jalrilin.kd.server.match.MatchCommand;
import com.jalrilin.kd.server.match.MatchServerOperations;
import com.jalrilin.kd.stub.server.StubServers;
import com.jalrilin.photon.PhotonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs of the match preparation screen, from the start through the UI against the stand-in servers
 */
@RunWith( RobolectricTestRunner.class )
public class MatchPreparationJobsTest
{

	@Test
	public void showsLadderInformationAndQuestsAndUnlocksAnAvatar( ) throws Exception
	{
		AndroidHost host = matchPreparation( "mp1" );
		// A new account starts in the lowest league with no rating.
		assertTrue( host.texts( ).toString( ) , host.texts( ).containsAll( Arrays.asList( "Bronze League" , "Rating 0" , "Season:" , "Upcoming Quest" ) ) );
		// The season's time left shows either as a count of days or as "< 1 day".
		assertTrue( host.texts( ).toString( ) , host.texts( ).stream( ).anyMatch( text -> text.matches( "\\d+ days|< 1 day" ) ) );
		// Quest progress of a new account starts at zero out of some goal.
		assertTrue( host.texts( ).toString( ) , host.texts( ).stream( ).anyMatch( text -> text.matches( "0 / \\d+" ) ) );
		host.tap( avatar( host ) );
		host.tap( "knight" );
		host.tap( "knight" );
		// The unlock question is only expected after the second tap on the same avatar.
		assertTrue( host.texts( ).toString( ) , host.texts( ).contains( "Pay 100 Human gems to unlock this avatar and border?" ) );
		host.tap( "Purchase" );
		// avatar reads the bracketed name shown for the current avatar, so this passes only once
		// the purchase has switched it.
		assertEquals( "knight" , avatar( host ) );
	}

	@Test
	public void refusesAnAvatarBeyondItsGemsAndCancelsASearch( ) throws Exception
	{
		AndroidHost host = matchPreparation( "mp2" );
		host.tap( avatar( host ) );
		host.tap( "king" );
		host.tap( "king" );
		assertTrue( host.texts( ).toString( ) , host.texts( ).contains( "You do not have enough gems to pay for the selected avatar and border." ) );
		// Continue closes the message about missing gems, so the search button can be tapped.
		host.tap( "Continue" );
		host.tap( "Find Match" );
		assertTrue( host.texts( ).toString( ) , host.texts( ).contains( "Searching for an opponent..." ) );
		host.tap( "Cancel" );
		// Longer than the stand-in waits before it pairs a lone searcher with the bot
		host.frames( 12 );
		assertEquals( "ladder-match-search" , host.screen( ) );
		assertFalse( host.texts( ).toString( ) , host.texts( ).contains( "Searching for an opponent..." ) );
		host.tap( "Back" );
		assertEquals( "main" , host.screen( ) );
	}

	@Test
	public void searchesALadderMatchAndPlaysItAgainstTheBot( ) throws Exception
	{
		AndroidHost host = matchPreparation( "mp3" );
		host.tap( "Find Match" );
		host.untilScreen( "match" , 60 );
		// The End Turn button shows only once it is this player's turn.
		until( host , "[End Turn]" , 60 );
		// One hand in twenty holds no army or beast card: its turns pass until one is drawn
		while( !playACard( host ) )
		{
			nextTurn( host );
		}
		// The turn after the card is the one left alone below, so its whole time runs.
		nextTurn( host );
		// Left alone, the turn's last ten seconds count down on the screen and the turn passes
		List< String > before = host.texts( );
		List< Integer > countdown = new ArrayList<>( );
		long end = System.currentTimeMillis( ) + 90000;
		while( host.texts( ).contains( "[End Turn]" ) )
		{
			assertTrue( "Turn not timed out: " + countdown , System.currentTimeMillis( ) < end );
			host.frame( );
			List< String > shown = new ArrayList<>( host.texts( ) );
			before.forEach( shown::remove );
			// A number is kept only when it is below the last one kept, so frames that repeat a
			// second add it once: frames showing 10, 10, 9, 8 give [10, 9, 8].
			shown.stream( ).filter( text -> text.matches( "\\d+" ) ).map( Integer::valueOf ).filter( seconds -> countdown.isEmpty( ) || seconds < countdown.get( countdown.size( ) - 1 ) ).forEach( countdown::add );
		}
		// At least three falling seconds, the first at most ten.
		assertTrue( countdown.toString( ) , countdown.size( ) >= 3 && countdown.get( 0 ) <= 10 );
		host.tap( "Options" );
		host.tap( "Surrender" );
		// The second Surrender confirms the question that the first one opens.
		host.tap( "Surrender" );
		until( host , "You have been defeated!" , 30 );
	}

	/**
	 * The friend is a second client made of the project's own request and channel classes
	 */
	@Test
	public void aFriendAcceptsAChallengeSentAfterACancelledOne( ) throws Throwable
	{
		String alias = "mp4";
		AndroidHost host = Players.signIn( "button_local" , alias );
		SocketRequestCaller< ManagementClientSession , ManagementServerOperations > caller = new SocketRequestCaller<>( StubServers.HOST , StubServers.MANAGEMENT_PORT , new DefaultSocketFactoryProvider( ) );
		// A random id gives each run its own guest account.
		GuestAuthenticationToken token = new GuestAuthenticationToken( UUID.randomUUID( ).toString( ) , System.currentTimeMillis( ) , "12345678901234567890" );
		String friendAlias = "mp5";
		// Registration goes out before any log-in, so it carries an empty session key.
		caller.send( "" , new AccountRegistrationWithTokenRequest( "GUEST" , token , friendAlias , "en" , "en" ) );
		// The log-in result holds the friend's account and the session key that the later requests
		// need.
		AccountLogInResult friend = caller.send( "" , new AccountLogInWithTokenRequest( "GUEST" , "Android - test" , "en" , null , token , 0.14 ) );
		host.tap( "Friends" );
		until( host , "[Add Friend]" , 30 );
		host.tap( "Add Friend" );
		host.tap( "friend-alias" );
		host.type( friendAlias );
		host.tap( "Confirm" );
		host.tap( friendAlias );
		host.tap( "Challenge" );
		// Tapping Challenge in the friend's menu opens a screen whose own Challenge button sends
		// it.
		until( host , "[Challenge]" , 30 );
		host.tap( "Challenge" );
		assertTrue( host.texts( ).toString( ) , host.texts( ).contains( "Waiting for your friend..." ) );
		host.tap( "Cancel" );
		assertFalse( host.texts( ).toString( ) , host.texts( ).contains( "Waiting for your friend..." ) );
		host.tap( "Challenge" );
		Account account = friend.getAccount( );
		Account.FactionState state = account.getFactionStates( ).get( account.getPlayFaction( ) );
		// The friend answers the second challenge by naming the player's alias; the reply gives
		// the match's host, port, id and key, and the call may wait up to 90 seconds.
		MatchConnectionProperties match = caller.send( friend.getSessionKey( ) , new FriendlyMatchInitiationRequest( account.getPlayFaction( ) , state.getPlayDeck( ) , state.getAvatar( ) , state.getAvatarBorder( ) , alias ) , 90000 );
		// Counted down once the friend's match stream opens; the friend's events and errors are
		// ignored.
		CountDownLatch started = new CountDownLatch( 1 );
		new SocketChannelManager< MatchClientSession , MatchServerOperations >( match.getHost( ) , match.getSocketPort( ) , friend.getSessionKey( ) , new DefaultSocketFactoryProvider( ) ).open( new MatchChannel( match.getMatchId( ) , account.getId( ) , match.getMatchKey( ) , 0 ) , new ChannelListener< MatchEvent , MatchCommand >( )
		{
			@Override
			public void onStreamOpen( final ChannelActions< MatchCommand > actions )
			{
				started.countDown( );
			}

			@Override
			public void onMessage( final MatchEvent event )
			{
			}

			@Override
			public void onError( final Exception error )
			{
			}

			@Override
			public void onStreamClosed( )
			{
			}
		} );
		host.untilScreen( "match" , 30 );
		assertTrue( started.await( 30 , TimeUnit.SECONDS ) );
		// The opponent's alias on the match screen shows the friend is the one playing.
		until( host , friendAlias , 30 );
	}

	/**
	 * A new guest account on the match preparation screen, past its tips
	 */
	static AndroidHost matchPreparation( final String alias ) throws Exception
	{
		AndroidHost host = Players.signIn( "button_local" , alias );
		host.tap( "Match" );
		host.untilScreen( "ladder-match-search" , 30 );
		// Tips can follow one another, and each Continue closes one.
		while( host.texts( ).contains( "Tip" ) )
		{
			host.tap( "Continue" );
		}
		return host;
	}

	/**
	 * Runs frames, past any tip, until the text shows
	 */
	static void until( final AndroidHost host , final String text , final double seconds ) throws Exception
	{
		long end = System.currentTimeMillis( ) + ( long )( seconds * 1000 );
		while( !host.texts( ).contains( text ) )
		{
			assertTrue( "\"" + text + "\" not shown: " + host.texts( ) , System.currentTimeMillis( ) < end );
			// A tip left open would hold the screen, so it is closed before the next frame.
			if( host.texts( ).contains( "Tip" ) )
			{
				host.tap( "Continue" );
			}
			host.frame( );
		}
	}

	private static void nextTurn( final AndroidHost host ) throws Exception
	{
		host.tap( "End Turn" );
		until( host , "[Enemy Turn]" , 30 );
		// The bot's turn may take longer, so the wait for this player's turn is longer.
		until( host , "[End Turn]" , 90 );
	}

	/**
	 * Swipes up the last army or beast card that the gold pays for, touched where the screen finds
	 * it first under the finger (no later card of the hand covers it), and drops it on the first
	 * tile that lights up; false when the hand holds none
	 */
	private static boolean playACard( final AndroidHost host ) throws Exception
	{
		MatchScreen.MatchScreenState state = ( MatchScreen.MatchScreenState )CampaignJobsTest.state( host );
		List< MatchScreen.MatchScreenState.HandCardState > hand = state.currentPlayer.handCardEntities;
		int cards = hand.size( );
		// Cards are tried from the last, as later cards lie over earlier ones.
		for( int index = cards - 1; index >= 0; index-- )
		{
			MatchScreen.MatchScreenState.HandCardState played = hand.get( index );
			Card card = played.getCard( );
			Vector2f centre = screenPoint( state , played.getAnchor( ).getEntity( ).getLocation( ) );
			// The point slides left from the card's centre in steps of 10, up to 190; a card whose
			// type is past beast, or that costs more gold than the player has, fails the condition
			// at once and no points are tried.
			for( int left = 0; left < 200 && card.getType( ) <= Card.TYPE_BEAST && card.getCost( ) <= state.currentPlayer.getGold( ); left += 10 )
			{
				Vector2f point = new Vector2f( centre.getX( ) - left , centre.getY( ) );
				// Tests meshes from the last card down; the first one hit at the point is the one
				// a touch would pick, and if no card is hit found ends at index - 1.
				int found = cards - 1;
				while( found >= index && state.graphicsContext.getEngine( ).selectClosestSurface( point , GraphicsUtils.CARD_MESH.loadSurfaces( ) , hand.get( found ).getAnchor( ).getEntity( ).getModelMatrix( ) ) == null )
				{
					found--;
				}
				// Only when this card is the first hit is the point uncovered.
				if( found == index )
				{
					// A swipe up 300 units lifts the card so its target tiles light up.
					touch( host , point , new Vector2f( point.getX( ) , point.getY( ) + 300 ) );
					Vector2f tile = screenPoint( state , ( ( List< MatchScreen.MatchScreenState.MapTileState > )CampaignJobsTest.field( state , "selectionTiles" ) ).get( 0 ).tileEntity.getLocation( ) );
					touch( host , tile , tile );
					// The hand shrinks only once the play has gone through; 30 seconds at most.
					for( long end = System.currentTimeMillis( ) + 30000; hand.size( ) == cards; host.frame( ) )
					{
						assertTrue( "No card played" , System.currentTimeMillis( ) < end );
					}
					assertFalse( hand.contains( played ) );
					return true;
				}
			}
		}
		return false;
	}

	private static Vector2f screenPoint( final MatchScreen.MatchScreenState state , final Vector3f location )
	{
		return PhotonUtils.getScreenPoint( location , state.graphicsContext.getEngine( ).getPerspective( ) );
	}

	/**
	 * A finger down at one point and up at another, in the engine's coordinates (y up)
	 */
	private static void touch( final AndroidHost host , final Vector2f from , final Vector2f to ) throws Exception
	{
		View surface = ( ( ViewGroup )host.getActivity( ).findViewById( android.R.id.content ) ).getChildAt( 0 );
		long down = SystemClock.uptimeMillis( );
		// The engine's y grows upward and Android's downward, so y is flipped: engine y 100
		// becomes HEIGHT - 100.
		surface.dispatchTouchEvent( MotionEvent.obtain( down , down , MotionEvent.ACTION_DOWN , from.getX( ) , AndroidHost.HEIGHT - from.getY( ) , 0 ) );
		host.frame( );
		// The finger lifts 100 milliseconds after it went down.
		surface.dispatchTouchEvent( MotionEvent.obtain( down , down + 100 , MotionEvent.ACTION_UP , to.getX( ) , AndroidHost.HEIGHT - to.getY( ) , 0 ) );
		host.frames( 0.5 );
	}

	private static String avatar( final AndroidHost host )
	{
		// Strips the brackets from the first text naming one of the six avatars; get throws when
		// none shows.
		return host.texts( ).stream( ).filter( text -> text.matches( "\\[(neutral|human|undead|orc|elf|knight)\\]" ) ).findFirst( ).get( ).replaceAll( "[\\[\\]]" , "" );
	}

}

// End of File
