// Stand-in for androidx.appcompat.app.ActionBar (AndroidX AppCompat): hands on to the platform action bar.
package androidx.appcompat.app;

public class ActionBar
{
	
	private final android.app.ActionBar actionBar;
	
	ActionBar( android.app.ActionBar actionBar )
	{
		this.actionBar = actionBar;
	}
	
	public void hide( )
	{
		actionBar.hide();
	}
	
} // End ActionBar
