package com.jalrilin.kd.client.ui.screen.match;

import static com.jalrilin.kd.client.ui.screen.campaign.CampaignJobsTest.field;
import static com.jalrilin.kd.client.ui.screen.campaign.CampaignJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.ui.screen.Players;
import com.jalrilin.kd.client.ui.screen.campaign.CampaignJobsTest;
import com.jalrilin.kd.client.ui.screen.match.MatchScreen.MatchScreenState;
import com.jalrilin.kd.host.AndroidHost;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.PhotonUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;
import org.robolectric.RobolectricTestRunner;

/**
 * The match screen of a campaign mission, played by touches: on the board, a tile or unit is
 * touched where the camera shows it
 */
@RunWith( RobolectricTestRunner.class )
public class MatchScreenJobsTest
{

	private AndroidHost host;
	private MatchScreenState state;

	@Test
	public void aPlayerPlaysTheirTurnsByTouchUntilTheySurrender( ) throws Exception
	{
		host = CampaignJobsTest.startMission( "Player13" );
		state = ( MatchScreenState )CampaignJobsTest.state( host );
		List< MatchScreenState.HandCardState > hand = state.currentPlayer.handCardEntities;

		// Redraw the opening hand
		host.tap( "Redraw" );
		ready( );
		assertFalse( host.texts( ).contains( "[Redraw]" ) );

		// Discard: a touch on a hand card shows it with its Discard button
		int cards = hand.size( );
		MatchScreenState.HandCardState discarded = hand.get( army( ) == cards - 1 ? 0 : cards - 1 );
		touch( at( discarded ) );
		host.tap( "Discard" );
		ready( );
		assertFalse( hand.contains( discarded ) );

		// A card swiped up and dropped on a tile it can't target is refused and nothing is sent;
		// next to its castle it is played
		while( army( ) < 0 )
		{
			endTurn( );
		}
		cards = hand.size( );
		play( army( ) , 20 );
		assertEquals( cards , hand.size( ) );
		assertNull( state.tiles.get( 20 ).getUnit( ) );
		play( army( ) , 12 );
		assertEquals( cards - 1 , hand.size( ) );
		assertEquals( 0 , state.tiles.get( 12 ).getUnit( ).getPlayerIndex( ) );

		// End the turn: the bot draws and plays its own
		int deck = state.players[ 1 ].getDeckCount( );
		endTurn( );
		assertTrue( state.players[ 1 ].getDeckCount( ) < deck );

		// Move units along the middle row until one attacks: an enemy unit next to it, or the castle.
		// A unit that moved and can move on stays selected, and walks on. The bot's units may kill
		// each one on the way, so the walk has 16 turns
		boolean attacked = false;
		for( int turn = 0; turn < 16 && !attacked; turn++ )
		{
			if( army( ) >= 0 && state.tiles.get( 12 ).getUnit( ) == null )
			{
				play( army( ) , 12 );
			}
			for( int index = 12; index <= 16 && !attacked; index++ )
			{
				MatchScreenState.MapTileState tile = state.tiles.get( index ) , target = state.tiles.get( index + 1 );
				if( tile.getUnit( ) == null || tile.getUnit( ).getPlayerIndex( ) != 0 || tile.getUnit( ).getRemainingMoves( ) == 0 )
				{
					continue;
				}
				for( MatchScreenState.MapTileState next : tile.getAdjacentTiles( ) )
				{
					target = next.getUnit( ) != null && next.getUnit( ).getPlayerIndex( ) == 1 ? next : target;
				}
				if( target.getUnit( ) != null && target.getUnit( ).getPlayerIndex( ) == 0 )
				{
					continue;
				}
				int health = health( target );
				attacked = health > 0;
				if( field( state.currentPlayer , "selectedUnit" ) != tile.getUnit( ) )
				{
					touch( tile );
				}
				touch( target );
				// The server answers an attack after the touch
				MatchScreenState.MapTileState attackedTile = target;
				waitFor( ( ) -> health == 0 || health( attackedTile ) < health );
				ready( );
			}
			if( !attacked )
			{
				endTurn( );
			}
		}
		assertTrue( attacked );

		// The camera: a swipe across the board turns it a sixth, a pinch zooms in
		float rotation = state.graphicsContext.getCamera( ).getOrbit( ).getX( );
		touch( new Vector2f( 500 , 450 ) , new Vector2f( 900 , 450 ) );
		host.frames( 1 );
		assertEquals( Math.PI / 3 , Math.abs( PhotonUtils.normaliseRadians( rotation - state.graphicsContext.getCamera( ).getOrbit( ).getX( ) ) ) , 0.01 );
		pinch( );
		assertTrue( state.graphicsContext.getCamera( ).getDistanceFromView( ) < 34 );

		// The game log, paged back one event: it pages once it holds more than a page of four, which
		// the bot's turns bring
		while( state.events.size( ) <= 4 )
		{
			endTurn( );
		}
		host.tap( "Options" );
		host.tap( "Game Log" );
		int logIndex = ( int )field( state , "logIndex" );
		host.tap( "page_left_rest" );
		assertEquals( logIndex - 1 , ( int )field( state , "logIndex" ) );
		host.tap( "CONTINUE" );

		// Surrender, once confirmed
		host.tap( "Options" );
		host.tap( "Surrender" );
		assertTrue( host.texts( ).toString( ) , host.texts( ).containsAll( Arrays.asList( "Surrender this match?" , "[Cancel]" ) ) );
		host.tap( "Surrender" );
		until( host , "Tip" , 30 );
		host.tap( "Continue" );
		assertTrue( host.texts( ).toString( ) , host.texts( ).containsAll( Arrays.asList( "You have been defeated!" , "You surrendered to your opponent." ) ) );
	}

	@Test
	public void aPlayerEmotesInALadderMatch( ) throws Exception
	{
		host = Players.signIn( "button_local" , "Emoter" );
		host.tap( "Match" );
		until( host , "[Find Match]" , 30 , "Continue" );
		host.tap( "Find Match" );
		host.untilScreen( "match" , 120 );
		state = ( MatchScreenState )CampaignJobsTest.state( host );
		waitFor( ( ) -> state.matchStarted );
		until( host , "[Options]" , 30 , "Continue" );

		// A touch on the player's own avatar offers the emotes
		Element avatar = ( Element )field( state.currentPlayer , "avatarElement" );
		touch( new Vector2f( avatar.getX( ).getValue( ) + avatar.getWidth( ).getValue( ) / 2 , avatar.getY( ).getValue( ) + avatar.getHeight( ).getValue( ) / 2 ) );
		host.tap( "emote_1" );
		assertTrue( state.currentPlayer.isDisplayingEmote( ) );
	}

	/**
	 * The last army or beast card of the hand that the player's gold pays for, or -1
	 */
	private int army( )
	{
		List< MatchScreenState.HandCardState > hand = state.currentPlayer.handCardEntities;
		for( int index = hand.size( ) - 1; index >= 0; index-- )
		{
			Card card = hand.get( index ).getCard( );
			if( ( card.getType( ) == Card.TYPE_ARMY || card.getType( ) == Card.TYPE_BEAST ) && card.getCost( ) <= state.currentPlayer.getGold( ) )
			{
				return index;
			}
		}
		return -1;
	}

	/**
	 * Swipes the hand card up, then touches the tile
	 */
	private void play( final int card , final int tile ) throws Exception
	{
		Vector2f from = at( state.currentPlayer.handCardEntities.get( card ) );
		touch( from , new Vector2f( from.getX( ) , from.getY( ) + 300 ) );
		touch( state.tiles.get( tile ) );
		ready( );
	}

	private int health( final MatchScreenState.MapTileState tile ) throws Exception
	{
		if( tile.getUnit( ) != null )
		{
			return tile.getUnit( ).getPlayerIndex( ) == 1 ? tile.getUnit( ).getRemainingHealth( ) : 0;
		}
		return tile.getTileIndex( ) == state.players[ 1 ].castleTileIndex ? ( int )field( state.players[ 1 ] , "castleStructure" ) : 0;
	}

	private void endTurn( ) throws Exception
	{
		int round = state.roundCounter;
		host.tap( "End Turn" );
		waitFor( ( ) -> state.roundCounter > round );
		ready( );
	}

	/**
	 * Runs frames until the player can act; a tip that shows meanwhile is read and closed
	 */
	private void ready( ) throws Exception
	{
		do
		{
			waitFor( ( ) -> host.texts( ).contains( "Tip" ) || idle( ) );
			if( host.texts( ).contains( "Tip" ) )
			{
				host.tap( "Continue" );
			}
			host.frames( 1 );
		}
		while( host.texts( ).contains( "Tip" ) || !idle( ) );
	}

	/**
	 * Whether it is this player's turn, the server has answered their move or card play, a played
	 * card has landed and no action of the match is still playing
	 */
	private boolean idle( ) throws Exception
	{
		return state.currentPlayerTurn && !state.gameActionRunning && state.gameActions.isEmpty( ) && !state.currentPlayerMovingUnit && !state.currentPlayerPlayingCard
			&& !( boolean )field( state.currentPlayer , "playingCard" );
	}

	private void waitFor( final Callable< Boolean > condition ) throws Exception
	{
		long end = System.currentTimeMillis( ) + 60000;
		while( !condition.call( ) )
		{
			assertTrue( "Timed out on " + host.texts( ) , System.currentTimeMillis( ) < end );
			host.frame( );
		}
	}

	/**
	 * Where the camera shows a point of the board, in the engine's coordinates (y up)
	 */
	private Vector2f at( final Vector3f location )
	{
		return PhotonUtils.getScreenPoint( location , state.graphicsContext.getEngine( ).getPerspective( ) );
	}

	/**
	 * A point of the hand card that no later card of the hand covers, found as the screen finds
	 * the card under a touch
	 */
	private Vector2f at( final MatchScreenState.HandCardState card )
	{
		List< MatchScreenState.HandCardState > hand = state.currentPlayer.handCardEntities;
		Vector2f centre = at( card.getAnchor( ).getEntity( ).getLocation( ) );
		for( int left = 0; left < 200; left += 10 )
		{
			Vector2f point = new Vector2f( centre.getX( ) - left , centre.getY( ) );
			for( int index = hand.size( ) - 1; index >= 0; index-- )
			{
				if( state.graphicsContext.getEngine( ).selectClosestSurface( point , GraphicsUtils.CARD_MESH.loadSurfaces( ) , hand.get( index ).getAnchor( ).getEntity( ).getModelMatrix( ) ) != null )
				{
					if( hand.get( index ) == card )
					{
						return point;
					}
					break;
				}
			}
		}
		throw new AssertionError( "The hand card " + card.getCard( ).getId( ) + " is covered" );
	}

	private void touch( final MatchScreenState.MapTileState tile ) throws Exception
	{
		touch( at( tile.tileEntity.getLocation( ) ) );
	}

	private void touch( final Vector2f point ) throws Exception
	{
		touch( point , point );
	}

	/**
	 * A finger down at one point and up at another: a tap, or a swipe when they lie far apart
	 */
	private void touch( final Vector2f from , final Vector2f to ) throws Exception
	{
		long down = SystemClock.uptimeMillis( );
		dispatch( MotionEvent.obtain( down , down , MotionEvent.ACTION_DOWN , from.getX( ) , AndroidHost.HEIGHT - from.getY( ) , 0 ) );
		dispatch( MotionEvent.obtain( down , down + 100 , MotionEvent.ACTION_UP , to.getX( ) , AndroidHost.HEIGHT - to.getY( ) , 0 ) );
		host.frames( 0.5 );
	}

	/**
	 * Two fingers spread apart across the board
	 */
	private void pinch( ) throws Exception
	{
		long down = SystemClock.uptimeMillis( );
		dispatch( pointers( down , MotionEvent.ACTION_DOWN , 0 ) );
		for( int spread = 0; spread <= 300; spread += 50 )
		{
			dispatch( pointers( down , spread == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE , spread ) );
		}
		dispatch( pointers( down , MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT , 300 ) );
		host.frames( 1 );
	}

	private MotionEvent pointers( final long down , final int action , final int spread )
	{
		int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ count ];
		MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[ count ];
		for( int pointer = 0; pointer < count; pointer++ )
		{
			properties[ pointer ] = new MotionEvent.PointerProperties( );
			properties[ pointer ].id = pointer;
			properties[ pointer ].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coordinates[ pointer ] = new MotionEvent.PointerCoords( );
			coordinates[ pointer ].x = 540 + pointer * ( 100 + spread );
			coordinates[ pointer ].y = 300;
		}
		return MotionEvent.obtain( down , SystemClock.uptimeMillis( ) , action , count , properties , coordinates , 0 , 0 , 1 , 1 , 0 , 0 , 0 , 0 );
	}

	private void dispatch( final MotionEvent event ) throws Exception
	{
		View view = ( ( ViewGroup )host.getActivity( ).findViewById( android.R.id.content ) ).getChildAt( 0 );
		view.dispatchTouchEvent( event );
		host.frame( );
	}

}

// End of File
