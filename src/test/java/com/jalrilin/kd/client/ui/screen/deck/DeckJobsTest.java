package com.jalrilin.kd.client.ui.screen.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrilin.kd.account.Deck;
import com.jalrilin.kd.client.ui.screen.Players;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.host.AndroidHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class DeckJobsTest
{

	@Test
	public void aDeckIsRenamedAndOneCreatedInAnEmptySlot( ) throws Exception
	{
		AndroidHost host = Players.signIn( "button_local" , "Decker" );
		List< Deck > decks = Players.account( host ).getCurrentAccount( ).getFactionStates( ).get( Faction.FACTION_HUMAN ).getDecks( );
		host.tap( "transparent" );
		Players.tap( host , "Continue" );
		Players.tap( host , "Continue" );
		Players.tap( host , "Continue" );
		Players.tap( host , "Starter" );
		host.print( );
		host.tap( "Starter" );
		host.print( );
		host.tap( "field-deck-alias" );
		host.print( );
		host.type( "2" );
		host.print( );
		host.tap( "Confirm" );
		host.print( );
		host.tap( "Confirm" );
		Players.until( host , "Campaign" );
		assertEquals( "Starter2" , decks.get( 0 ).getAlias( ) );
		host.tap( "transparent" );
		Players.tap( host , "Starter2" );
		host.tap( "Empty" );
		host.print( );
		Players.until( host , "0/40" );
		host.print( );
	}

}

// End of File
