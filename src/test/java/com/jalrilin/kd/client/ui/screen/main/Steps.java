package com.jalrilin.kd.client.ui.screen.main;

import static com.jalrilin.kd.host.AndroidHost.field;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalrilin.kd.client.GameClient;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.host.AndroidHost;
import com.jalrilin.kd.stub.server.StubServers;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.UIViewPanel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.robolectric.RuntimeEnvironment;


/**
 * What the jobs' tests do beside the host's taps and typing: a device's start, a tap outside a
 * dialog or on a control without text, the keys of a hardware keyboard, the client's own
 * navigation, and the stand-in server's state.
 */
final class Steps
{

	/**
	 * Starts the game; a new device has none of the preferences of an earlier start, and a device
	 * without a touch screen is typed on with its keyboard
	 */
	static AndroidHost launch( final boolean newDevice , final boolean touchScreen ) throws Exception
	{
		if( newDevice )
		{
			PreferenceManager.getDefaultSharedPreferences( RuntimeEnvironment.getApplication( ) ).edit( ).clear( ).commit( );
		}
		if( !touchScreen )
		{
			// Runs while the activity is created, after the host has made the device a phone
			new Handler( Looper.getMainLooper( ) ).post( ( ) -> shadowOf( RuntimeEnvironment.getApplication( ).getPackageManager( ) ).setSystemFeature( PackageManager.FEATURE_TOUCHSCREEN , false ) );
		}
		return AndroidHost.launch( );
	}

	/**
	 * The guest button of a device without an account, then a new account under the alias
	 */
	static void newGuest( final AndroidHost host , final String alias ) throws Exception
	{
		host.tap( "button_local" );
		host.tap( "alias" );
		host.type( alias );
		host.tap( "Continue" );
		host.untilScreen( "main" , 30 );
	}

	/**
	 * The alias and id that the account dialog (main → Settings → Account) shows
	 */
	static List< String > accountShown( final AndroidHost host ) throws Exception
	{
		host.tap( "Settings" );
		host.tap( "Account" );
		return host.texts( );
	}

	static void tapOutsideDialog( final AndroidHost host ) throws Exception
	{
		touch( host , 2 , 2 );
	}

	/**
	 * Taps the centre of the first component of the type in the top dialog
	 */
	static void tap( final AndroidHost host , final Class< ? extends UIComponent > type ) throws Exception
	{
		List< ? > dialogs = ( List< ? > )field( field( client( host ) , GameClient.class , "viewPanel" ) , UIViewPanel.class , "dialogStack" );
		UIComponent component = find( ( UIComponent )dialogs.get( dialogs.size( ) - 1 ) , type );
		touch( host , component.getX( ).getValue( ) + component.getWidth( ).getValue( ) / 2 , AndroidHost.HEIGHT - component.getY( ).getValue( ) - component.getHeight( ).getValue( ) / 2 );
	}

	@SuppressWarnings( "unchecked" )
	private static UIComponent find( final UIComponent component , final Class< ? extends UIComponent > type )
	{
		if( type.isInstance( component ) )
		{
			return component;
		}
		for( UIComponent child : component instanceof UIPanel ? ( List< UIComponent > )field( component , UIPanel.class , "components" ) : List.< UIComponent >of( ) )
		{
			UIComponent found = find( child , type );
			if( found != null )
			{
				return found;
			}
		}
		return null;
	}

	private static void touch( final AndroidHost host , final float x , final float y ) throws Exception
	{
		long now = SystemClock.uptimeMillis( );
		surface( host ).dispatchTouchEvent( MotionEvent.obtain( now , now , MotionEvent.ACTION_DOWN , x , y , 0 ) );
		host.frame( );
		surface( host ).dispatchTouchEvent( MotionEvent.obtain( now , now , MotionEvent.ACTION_UP , x , y , 0 ) );
		host.settle( );
	}

	/**
	 * Types lower-case letters, digits, '@' and '.' on a hardware keyboard
	 */
	static void keys( final AndroidHost host , final String text ) throws Exception
	{
		for( char character : text.toCharArray( ) )
		{
			int code = character == '@' ? KeyEvent.KEYCODE_AT : character == '.' ? KeyEvent.KEYCODE_PERIOD : Character.isDigit( character ) ? KeyEvent.KEYCODE_0 + character - '0' : KeyEvent.KEYCODE_A + character - 'a';
			surface( host ).dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN , code ) );
			surface( host ).dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP , code ) );
		}
		host.settle( );
	}

	private static View surface( final AndroidHost host )
	{
		return ( ( ViewGroup )host.getActivity( ).findViewById( android.R.id.content ) ).getChildAt( 0 );
	}

	/**
	 * Goes to the screen by the client's own navigator
	 */
	static void navigate( final AndroidHost host , final Screen screen ) throws Exception
	{
		( ( UIContext )field( client( host ) , GameClient.class , "uiContext" ) ).getNavigator( ).navigate( screen );
		host.untilScreen( screen.getId( ) , 10 );
	}

	static Object client( final AndroidHost host )
	{
		return field( host.getActivity( ) , host.getActivity( ).getClass( ) , "client" );
	}

	/**
	 * The stand-in management server's accounts (StubAccountService)
	 */
	static Object standIn( )
	{
		return StubServers.accounts( );
	}

	/**
	 * Calls a method of the stand-in's accounts, or of a class of its, by name
	 */
	static Object call( final Object owner , final Class< ? > type , final String name , final Object... arguments ) throws Exception
	{
		for( Method method : type.getDeclaredMethods( ) )
		{
			if( method.getName( ).equals( name ) && method.getParameterCount( ) == arguments.length )
			{
				method.setAccessible( true );
				return method.invoke( owner , arguments );
			}
		}
		throw new NoSuchMethodException( name );
	}

}

// End of File
