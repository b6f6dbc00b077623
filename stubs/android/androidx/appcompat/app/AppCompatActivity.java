// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX AppCompat, served only as an AAR):
// the platform Activity with getSupportActionBar() over the platform action bar.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
	
	/**
	 * Null when the window has no action bar, as after requestWindowFeature( Window.FEATURE_NO_TITLE ).
	 */
	public ActionBar getSupportActionBar( )
	{
		
		final android.app.ActionBar actionBar = getActionBar();
		return actionBar == null ? null : new ActionBar( actionBar );
		
	}
	
} // End AppCompatActivity
