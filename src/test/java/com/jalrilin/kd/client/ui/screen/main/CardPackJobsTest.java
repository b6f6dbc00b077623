/*
 * Buys and opens card packs through the test host, checking the account service's counts after
 * each step. A guest opens the pack it starts with and is refused a money purchase. It then buys
 * one pack with all its gems and is refused a second. A Google sign-in opens all its packs, and a
 * money purchase is then answered as cancelled.
 */
package com.jalrilin.kd.client.ui.screen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrilin.kd.client.service.AccountService;
import com.jalrilin.kd.client.ui.screen.Players;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.host.AndroidHost;
import com.jalrilin.kd.purchase.CardPack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class CardPackJobsTest
{

	/**
	 * Purchase item id of the standard human pack, used to count unopened packs.
	 */
	private static final String PACK = "card-pack-standard-human";

	/**
	 * A guest opens the chest's pack, is refused packs bought with money, buys one with gems, and
	 * once the gems are spent is refused another
	 */
	@Test
	public void aGuestOpensAPackAndBuysOneWithGems( ) throws Exception
	{
		AndroidHost host = Players.signIn( "button_local" , "Packer" );
		AccountService account = Players.account( host );
		int cards = cards( account );
		host.tap( "1 card pack" );
		Players.until( host , "[Continue]" );
		// Opening a pack adds exactly CARDS_IN_PACK copies to the account's total.
		assertEquals( cards + CardPack.CARDS_IN_PACK , cards( account ) );
		host.tap( "Continue" );
		host.tap( "No card packs" );
		host.tap( "$0.99" );
		assertTrue( host.texts( ).toString( ) , host.texts( ).contains( "Sign in with Google to buy card packs with money." ) );
		host.tap( "Cancel" );
		host.tap( "Buy" );
		host.tap( "Confirm" );
		// One gem purchase spends the whole human gem balance that the new guest starts with.
		assertEquals( 0 , account.getAccountItems( ).getGemCount( Faction.FACTION_HUMAN ) );
		assertEquals( 1 , account.getAccountItems( ).getPurchaseItemCount( PACK ) );
		Players.until( host , "1 card pack" );
		host.tap( "1 card pack" );
		Players.until( host , "[Continue]" );
		host.tap( "Continue" );
		host.tap( "No card packs" );
		host.tap( "Buy" );
		Players.until( host , "You need 100 Human gems" );
		// The bought pack has been opened, and the refused purchase added none.
		assertEquals( 0 , account.getAccountItems( ).getPurchaseItemCount( PACK ) );
	}

	/**
	 * Billing answers unpaid: a signed-in player's money purchase ends without a pack
	 */
	@Test
	public void aMoneyPurchaseIsRefusedUnpaid( ) throws Exception
	{
		AndroidHost host = Players.signIn( "button" , "Moneybags" );
		// Opens every pack the account starts with, however many there are, until the store shows
		// No card packs.
		while( !host.texts( ).contains( "No card packs" ) )
		{
			host.tap( "card pack" );
			Players.until( host , "[Continue]" );
			host.tap( "Continue" );
		}
		host.tap( "No card packs" );
		host.tap( "$0.99" );
		Players.until( host , "User cancelled payment." );
		assertEquals( 0 , Players.account( host ).getAccountItems( ).getPurchaseItemCount( PACK ) );
	}

	private static int cards( final AccountService account )
	{
		// Total copies owned, summed over every card id.
		return account.getCurrentAccount( ).getCards( ).values( ).stream( ).mapToInt( Integer::intValue ).sum( );
	}

}

// End of File
