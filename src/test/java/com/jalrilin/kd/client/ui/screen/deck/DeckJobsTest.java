package com.jalrilin.kd.client.ui.screen.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalrilin.kd.GameUtils;
import com.jalrilin.kd.account.Deck;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.client.GameClient;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.AccountService;
import com.jalrilin.kd.client.ui.screen.Players;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.host.AndroidHost;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.PhotonUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.util.vector.Vector2f;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class DeckJobsTest
{

	/**
	 * The play deck is renamed and saved (UpdateDeckRequest), then a deck is made in an empty slot
	 * (CreateDeckRequest) and opened
	 */
	@Test
	public void aDeckIsEditedAndOneCreatedInAnEmptySlot( ) throws Exception
	{
		AndroidHost host = open( "Decker" );
		List< Deck > decks = Players.account( host ).getCurrentAccount( ).getFactionStates( ).get( Faction.FACTION_HUMAN ).getDecks( );
		// The deck's button, its slot in the deck dialog, then the name field of the rename dialog
		host.tap( "Starter" );
		host.tap( "Starter" );
		host.tap( "Starter" );
		host.type( "2" );
		host.tap( "Confirm" );
		host.tap( "Confirm" );
		Players.until( host , "Campaign" );
		assertEquals( "Starter2" , decks.get( 0 ).getAlias( ) );
		assertEquals( Deck.MAX_CARDS , decks.get( 0 ).getCards( ).size( ) );
		host.tap( "transparent" );
		Players.tap( host , "Starter2" );
		host.tap( "Empty" );
		Players.until( host , "0/40" );
		assertEquals( "Deck 3" , decks.get( 2 ).getAlias( ) );
	}

	/**
	 * A common card is redeemed twice with victory tokens, and one copy scrapped for gems: the last
	 * copy can't be scrapped, and with the tokens spent a redemption is refused
	 */
	@Test
	public void aCardIsRedeemedAndScrapped( ) throws Exception
	{
		AndroidHost host = open( "Scrapper" );
		AccountService account = Players.account( host );
		// All cards of the common tier: the one common card, not owned yet
		host.tap( "OWNED" );
		host.tap( "ALL TIERS" );
		host.tap( "CORE" );
		tapFirstCard( host );
		host.tap( "Redeem" );
		host.tap( "Confirm" );
		Players.tap( host , "Redeem" );
		host.tap( "Confirm" );
		Players.until( host , "2 copies" );
		// Put back and taken again, the card offers what its two copies allow
		tapFirstCard( host );
		tapFirstCard( host );
		host.tap( "Scrap" );
		host.tap( "Confirm" );
		Players.until( host , "1 copy" );
		assertFalse( host.texts( ).toString( ) , host.texts( ).contains( "[Scrap]" ) );
		assertEquals( 1 , ( int )account.getCurrentAccount( ).getCards( ).get( "foot_soldiers_veterans" ) );
		assertEquals( GameUtils.CARD_PACK_VIRTUAL_CURRENCY_COST + GameUtils.SCRAP_REWARDS[Card.TIER_COMMON] , account.getAccountItems( ).getGemCount( Faction.FACTION_HUMAN ) );
		host.tap( "Redeem" );
		Players.until( host , "You do not have enough victory tokens." );
		assertEquals( 0 , account.getAccountItems( ).getVictoryTokenCount( ) );
	}

	/**
	 * Signs in a new guest and opens the book, past its tips
	 */
	private static AndroidHost open( final String alias ) throws Exception
	{
		AndroidHost host = Players.signIn( "button_local" , alias );
		host.tap( "transparent" );
		Players.tap( host , "Continue" );
		Players.tap( host , "Continue" );
		Players.tap( host , "Continue" );
		Players.until( host , "40/40" );
		return host;
	}

	/**
	 * Taps the first card of the book's page where the screen shows it
	 */
	@SuppressWarnings( "unchecked" )
	private static void tapFirstCard( final AndroidHost host ) throws Exception
	{
		Object state = AndroidHost.field( Players.client( host ) , GameClient.class , "currentScreenState" );
		MeshEntity card = ( ( List< MeshEntity > )AndroidHost.field( state , state.getClass( ) , "cardMeshEntities" ) ).get( 0 );
		Vector2f point = PhotonUtils.getScreenPoint( card.getLocation( ) , ( ( GraphicsContext )AndroidHost.field( Players.client( host ) , GameClient.class , "graphicsContext" ) ).getEngine( ).getPerspective( ) );
		View view = ( ( ViewGroup )host.getActivity( ).findViewById( android.R.id.content ) ).getChildAt( 0 );
		for( int action : new int[] { MotionEvent.ACTION_DOWN , MotionEvent.ACTION_UP } )
		{
			view.dispatchTouchEvent( MotionEvent.obtain( SystemClock.uptimeMillis( ) , SystemClock.uptimeMillis( ) , action , point.getX( ) , AndroidHost.HEIGHT - point.getY( ) , 0 ) );
			host.frame( );
		}
		host.settle( );
	}

}

// End of File
