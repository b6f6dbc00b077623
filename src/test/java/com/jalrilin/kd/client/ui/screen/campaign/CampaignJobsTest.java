/*
 * Plays a campaign mission end to end through the test host. startMission signs in a new guest and
 * opens the chapter's first mission. The test forces a win by having the bot's seat surrender,
 * then checks the reward and that the next mission is unlocked. The helpers read private client
 * state by reflection and run frames until an expected text shows, failing after a wall-clock
 * limit.
 */
package com.jalrilin.kd.client.ui.screen.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.screen.Players;
import com.jalrilin.kd.host.AndroidHost;
import com.jalrilin.kd.server.match.MatchActions;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class CampaignJobsTest
{

	@Test
	public void aMissionIsStartedFromItsBriefingAndItsWinIsReported( ) throws Exception
	{
		AndroidHost host = startMission( "Campaigner" );
		until( host , "[End Turn]" , 30 );
		Object state = state( host );
		// The match screen's state holds 29 tiles once the map is laid out.
		assertEquals( 29 , ( ( List< ? > )field( state , "tiles" ) ).size( ) );
		assertTrue( host.texts( ).toString( ) , host.texts( ).containsAll( Arrays.asList( "Captain" , "Ranger" , "[End Turn]" , "[Options]" ) ) );

		// The opponent gives up: the bot's seat of the in-process match sends its surrender
		Object match = field( ( ( ClientServices )field( state , "services" ) ).getMatchService( ) , "localCampaignMatch" );
		( ( MatchActions )field( ( ( Object[] )field( match , "players" ) )[ 1 ] , "matchActions" ) ).surrender( );
		// The surrender goes through the in-process match, so the client only learns of it by
		// running frames until the result shows.
		until( host , "You earned 10 gems." , 30 );
		host.tap( "Continue" );
		assertTrue( host.texts( ).toString( ) , host.texts( ).containsAll( Arrays.asList( "Your opponent surrendered to you." , "+10" ) ) );

		// Continue reloads the account's state: the reported win lists the chapter's next mission
		host.tap( "Continue" );
		host.untilScreen( "chapter" , 30 );
		assertTrue( host.texts( ).toString( ) , host.texts( ).containsAll( Arrays.asList( "Mission 2" , "[human_c1_m2]" ) ) );
	}

	/**
	 * Signs in as a new guest and starts the chapter's first mission through its briefing; returns
	 * once the match screen shows its first tip, dismissed
	 */
	public static AndroidHost startMission( final String alias ) throws Exception
	{
		AndroidHost host = Players.signIn( "button_local" , alias );
		host.tap( "Campaign" );
		host.tap( "human_c1" );
		host.tap( "human_c1_m1" );
		host.tap( "Continue" );
		// Each tap moves the briefing one page on; the loop ends once no page shows the prompt.
		while( host.texts( ).contains( "Tap to continue" ) )
		{
			host.tap( "Tap to continue" );
		}
		// Texts in brackets are buttons, and a Continue button may or may not follow the briefing.
		if( host.texts( ).contains( "[Continue]" ) )
		{
			host.tap( "Continue" );
		}
		host.untilScreen( "match" , 60 );
		// The first tip appears as the match screen opens and must be dismissed before turns can
		// be played.
		until( host , "Tip" , 60 );
		host.tap( "Continue" );
		return host;
	}

	/**
	 * Unlike Players.until, the text must equal one shown item exactly and the limit is in
	 * seconds, not frames. Each frame also taps any of the given buttons that shows.
	 */
	public static void until( final AndroidHost host , final String text , final double seconds , final String... taps ) throws Exception
	{
		// The deadline is fixed before the first check, so slow frames count against it.
		long end = System.currentTimeMillis( ) + ( long )( seconds * 1000 );
		while( !host.texts( ).contains( text ) )
		{
			if( System.currentTimeMillis( ) > end )
			{
				throw new AssertionError( "\"" + text + "\" not shown on " + host.screen( ) + ": " + host.texts( ) );
			}
			host.frame( );
			for( String tap : taps )
			{
				if( host.texts( ).contains( "[" + tap + "]" ) )
				{
					host.tap( tap );
				}
			}
		}
	}

	/**
	 * The state of the screen the client shows
	 */
	public static Object state( final AndroidHost host ) throws Exception
	{
		// Reads the activity's private client field, then that client's current screen state, both
		// through field below.
		return field( field( host.getActivity( ) , "client" ) , "currentScreenState" );
	}

	/**
	 * Searches the owner's class and then each superclass for a declared field of that name, so a
	 * match in the most derived class wins. When no class declares it, the walk goes past Object
	 * and getSuperclass yields null, which ends in a NullPointerException.
	 */
	public static Object field( final Object owner , final String name ) throws Exception
	{
		for( Class< ? > type = owner.getClass( ); ; type = type.getSuperclass( ) )
		{
			for( Field field : type.getDeclaredFields( ) )
			{
				if( field.getName( ).equals( name ) )
				{
					// Private fields need access turned on before get can read them.
					field.setAccessible( true );
					return field.get( owner );
				}
			}
		}
	}

}

// End of File
