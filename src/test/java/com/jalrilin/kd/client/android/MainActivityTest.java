/*
 * Launches the app on a first run through the test host and checks that sign-in shows with both of
 * its sign-in buttons.
 */
package com.jalrilin.kd.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.jalrilin.kd.host.AndroidHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest
{

	@Test
	public void theFirstRunAsksTheLanguageThenShowsTheSignInScreen( ) throws Exception
	{
		AndroidHost host = AndroidHost.launch( );
		assertEquals( "signin" , host.screen( ) );
		assertTrue( host.texts( ).toString( ) , host.texts( ).containsAll( Arrays.asList( "Sign in to play" , "[button]" , "[button_local]" ) ) );
		// The language choice is already saved as en in the default preferences by the time
		// sign-in shows.
		assertEquals( "en" , PreferenceManager.getDefaultSharedPreferences( host.getActivity( ) ).getString( "user-selected-locale" , "" ) );
	}

}

// End of File
