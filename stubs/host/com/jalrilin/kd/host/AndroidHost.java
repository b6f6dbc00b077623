package com.jalrilin.kd.host;

// The Android host (a stand-in for the device): runs MainActivity under Robolectric beside the stand-in
// servers, with HostGLES20/HostGLES30 as its GPU driver. It answers Android's dialogs and the sign-in
// account chooser as a user would, drives frames through the engine surface view's Renderer, and taps
// and types through real MotionEvents at the centre of a control found by its text. As a test it
// starts the game: `mvn -q test -Dtest=AndroidHost`, replaying the steps of -Dkd.script=FILE if given
// (one a line: tap TEXT, type TEXT, wait SECONDS, print). Tests of jobs use the same methods.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalrilin.kd.client.GameClient;
import com.jalrilin.kd.client.android.MainActivity;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.stub.server.StubServers;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UICheckBox;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIDynamicList;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.UIViewPanel;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.UITextField;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith( RobolectricTestRunner.class )
public class AndroidHost
{

	/**
	 * The viewport the surface reports: a phone held sideways, as the game is played
	 */
	public static final int WIDTH = 1280;
	public static final int HEIGHT = 720;
	private static final long FRAME_MILLIS = 16;
	private static final long START_MILLIS = 120000;

	private MainActivity activity;
	private GLSurfaceView surfaceView;
	private Dialog answeredDialog;
	private ShadowActivity.IntentSenderRequest answeredSignIn;
	private long downTime;

	/**
	 * Starts the servers and the activity, creates the surface and runs frames until the first screen
	 * has settled
	 */
	public static AndroidHost launch( ) throws Exception
	{
		// Before the activity: the client asks the management server's address while it is created.
		try
		{
			StubServers.start( );
		}
		catch( Throwable error )
		{
			throw new IllegalStateException( "The stand-in servers did not start" , error );
		}
		// A phone: a touch screen, and a media player that plays any sound for a second
		shadowOf( RuntimeEnvironment.getApplication( ).getPackageManager( ) ).setSystemFeature( PackageManager.FEATURE_TOUCHSCREEN , true );
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 1000 , 0 ) );
		AndroidHost host = new AndroidHost( );
		host.activity = Robolectric.buildActivity( MainActivity.class ).setup( ).get( );
		host.surfaceView = ( GLSurfaceView )( ( ViewGroup )host.activity.findViewById( android.R.id.content ) ).getChildAt( 0 );
		GLSurfaceView.Renderer renderer = ( GLSurfaceView.Renderer )host.surfaceView;
		renderer.onSurfaceCreated( null , null );
		renderer.onSurfaceChanged( null , WIDTH , HEIGHT );
		long end = System.currentTimeMillis( ) + START_MILLIS;
		while( host.screen( ) == null )
		{
			if( System.currentTimeMillis( ) > end )
			{
				throw new AssertionError( "No screen after " + START_MILLIS + " ms" );
			}
			host.frame( );
		}
		host.settle( );
		return host;
	}

	/**
	 * Starts the game, shows the first screen and replays the script named by kd.script
	 */
	@Test
	public void start( ) throws Exception
	{
		AndroidHost host = launch( );
		host.print( );
		String script = System.getProperty( "kd.script" , "" );
		if( script.isEmpty( ) )
		{
			return;
		}
		for( String line : Files.readAllLines( Paths.get( script ) ) )
		{
			line = line.trim( );
			if( line.isEmpty( ) || line.startsWith( "#" ) )
			{
				continue;
			}
			System.out.println( "[host] > " + line );
			String[] step = line.split( "\\s+" , 2 );
			String argument = step.length > 1 ? step[1] : "";
			switch( step[0] )
			{
				case "tap":
					host.tap( argument );
					break;
				case "type":
					host.type( argument );
					break;
				case "wait":
					host.frames( Double.parseDouble( argument ) );
					break;
				case "print":
					break;
				default:
					throw new IllegalArgumentException( "Unknown step: " + line );
			}
			host.print( );
		}
	}

	/**
	 * One frame: the engine renders, the main looper runs what is due, and the host answers what
	 * Android shows
	 */
	public void frame( ) throws Exception
	{
		( ( GLSurfaceView.Renderer )surfaceView ).onDrawFrame( null );
		shadowOf( Looper.getMainLooper( ) ).idleFor( Duration.ofMillis( FRAME_MILLIS ) );
		answerDialog( );
		answerSignIn( );
		Thread.sleep( FRAME_MILLIS );
	}

	public void frames( final double seconds ) throws Exception
	{
		long end = System.currentTimeMillis( ) + ( long )( seconds * 1000 );
		do
		{
			frame( );
		}
		while( System.currentTimeMillis( ) < end );
	}

	/**
	 * Runs frames until the screen of the given id shows, then lets it settle
	 */
	public void untilScreen( final String id , final double seconds ) throws Exception
	{
		long end = System.currentTimeMillis( ) + ( long )( seconds * 1000 );
		while( !id.equals( screen( ) ) )
		{
			if( System.currentTimeMillis( ) > end )
			{
				throw new AssertionError( "Screen " + id + " not shown after " + seconds + " seconds; showing " + screen( ) + ": " + texts( ) );
			}
			frame( );
		}
		settle( );
	}

	public MainActivity getActivity( )
	{
		return activity;
	}

	/**
	 * The id of the screen the client shows, or null while it loads
	 */
	public String screen( )
	{
		Screen screen = ( Screen )field( client( ) , GameClient.class , "currentScreen" );
		return screen == null ? null : screen.getId( );
	}

	/**
	 * The texts of the visible controls: labels as they read, buttons and fields in brackets, an
	 * empty field by its element's name and a button without text by the name of its image
	 */
	public List< String > texts( )
	{
		List< String > texts = new ArrayList<>( );
		for( Control control : controls( ) )
		{
			texts.add( control.button ? "[" + control.text + "]" : control.text );
		}
		return texts;
	}

	public void print( )
	{
		System.out.println( "[host] screen " + screen( ) );
		for( String text : texts( ) )
		{
			System.out.println( "[host]   " + text );
		}
	}

	/**
	 * Taps the control showing the text: an exact match before one that ignores case or contains it,
	 * a button or field before a label, and the topmost of equals
	 */
	public void tap( final String text ) throws Exception
	{
		Control found = null;
		int best = 0;
		for( Control control : controls( ) )
		{
			int rank = ( control.text.equals( text ) ? 6 : control.text.equalsIgnoreCase( text ) ? 4 : control.text.toLowerCase( ).contains( text.toLowerCase( ) ) ? 2 : -9 ) + ( control.button ? 1 : 0 );
			if( rank > 0 && rank >= best )
			{
				found = control;
				best = rank;
			}
		}
		if( found == null )
		{
			throw new AssertionError( "No visible control shows \"" + text + "\" on " + screen( ) + ": " + texts( ) );
		}
		tap( found );
		settle( );
	}

	/**
	 * Runs frames until what the screen shows has not changed for a second, for ten seconds at most
	 */
	public void settle( ) throws Exception
	{
		long end = System.currentTimeMillis( ) + 10000;
		long still = System.currentTimeMillis( ) + 1000;
		String shown = screen( ) + texts( );
		while( System.currentTimeMillis( ) < Math.min( still , end ) )
		{
			frame( );
			if( !shown.equals( screen( ) + texts( ) ) )
			{
				shown = screen( ) + texts( );
				still = System.currentTimeMillis( ) + 1000;
			}
		}
	}

	/**
	 * Types on the client's on-screen keyboard, which a tap on a text field opens, and presses its
	 * ENTER: a letter of the other case first presses CAPSLOCK
	 */
	public void type( final String text ) throws Exception
	{
		for( char character : text.toCharArray( ) )
		{
			String key = String.valueOf( character );
			if( key( key ) == null && key( "CAPSLOCK" ) != null )
			{
				tap( key( "CAPSLOCK" ) );
			}
			if( key( key ) == null )
			{
				throw new AssertionError( "No key \"" + key + "\" on " + screen( ) + ": " + texts( ) );
			}
			tap( key( key ) );
		}
		if( key( "ENTER" ) == null )
		{
			throw new AssertionError( "No keyboard open on " + screen( ) + ": " + texts( ) );
		}
		tap( key( "ENTER" ) );
		settle( );
	}

	private Control key( final String label )
	{
		for( Control control : controls( ) )
		{
			if( control.button && control.text.equals( label ) )
			{
				return control;
			}
		}
		return null;
	}

	/**
	 * A touch down and up at the control's centre; the engine's y runs up from the bottom
	 */
	private void tap( final Control control ) throws Exception
	{
		float x = control.x + control.width / 2;
		float y = HEIGHT - ( control.y + control.height / 2 );
		touch( MotionEvent.ACTION_DOWN , x , y );
		frame( );
		touch( MotionEvent.ACTION_UP , x , y );
		frame( );
		frame( );
	}

	private void touch( final int action , final float x , final float y )
	{
		long now = SystemClock.uptimeMillis( );
		if( action == MotionEvent.ACTION_DOWN )
		{
			downTime = now;
		}
		surfaceView.dispatchTouchEvent( MotionEvent.obtain( downTime , now , action , x , y , 0 ) );
	}

	/**
	 * The language dialog of the first run: English, then Continue
	 */
	private void answerDialog( )
	{
		Dialog dialog = ShadowDialog.getLatestDialog( );
		if( !( dialog instanceof AlertDialog ) || dialog == answeredDialog || !dialog.isShowing( ) )
		{
			return;
		}
		answeredDialog = dialog;
		List< CharSequence > items = Arrays.asList( shadowOf( ( AlertDialog )dialog ).getItems( ) );
		System.out.println( "[host] dialog \"" + shadowOf( ( AlertDialog )dialog ).getTitle( ) + "\" " + items + ": English, positive button" );
		if( items.contains( "English" ) )
		{
			shadowOf( ( AlertDialog )dialog ).clickOnItem( items.indexOf( "English" ) );
		}
		Button positive = ( ( AlertDialog )dialog ).getButton( DialogInterface.BUTTON_POSITIVE );
		if( positive != null )
		{
			positive.performClick( );
		}
		shadowOf( Looper.getMainLooper( ) ).idle( );
	}

	/**
	 * The sign-in account chooser: the device's one stand-in account is chosen
	 */
	private void answerSignIn( )
	{
		ShadowActivity.IntentSenderRequest request = shadowOf( activity ).getLastIntentSenderRequest( );
		if( request == null || request == answeredSignIn )
		{
			return;
		}
		answeredSignIn = request;
		System.out.println( "[host] sign-in account chooser: the stand-in account is chosen" );
		shadowOf( activity ).callOnActivityResult( request.requestCode , Activity.RESULT_OK , new Intent( ) );
	}

	private Object client( )
	{
		return field( activity , MainActivity.class , "client" );
	}

	/**
	 * The visible controls of the top dialog, or of the whole view panel when no dialog is open
	 */
	@SuppressWarnings( "unchecked" )
	private List< Control > controls( )
	{
		UIViewPanel viewPanel = ( UIViewPanel )field( client( ) , GameClient.class , "viewPanel" );
		List< Control > controls = new ArrayList<>( );
		if( viewPanel != null )
		{
			List< UIDialog > dialogs = ( List< UIDialog > )field( viewPanel , UIViewPanel.class , "dialogStack" );
			collect( dialogs.isEmpty( ) ? viewPanel : dialogs.get( dialogs.size( ) - 1 ) , controls );
		}
		return controls;
	}

	@SuppressWarnings( "unchecked" )
	private void collect( final UIComponent component , final List< Control > controls )
	{
		if( component instanceof UIButton || component instanceof UITextField || component instanceof UICheckBox )
		{
			List< String > texts = new ArrayList<>( );
			textsWithin( component , texts );
			String text = String.join( " " , texts );
			if( text.isEmpty( ) && component instanceof UITextField )
			{
				text = ( ( TextElement )field( component , UITextField.class , "element" ) ).getUniqueId( );
			}
			else if( text.isEmpty( ) && component instanceof UIButton )
			{
				Sprite sprite = ( ( UIButton )component ).getRestSprite( );
				String image = sprite == null || sprite.getCurrentTexture( ) == null ? "button" : sprite.getCurrentTexture( ).getId( );
				text = image.substring( image.lastIndexOf( '/' ) + 1 ).replaceFirst( "\\.[^.]*$" , "" );
			}
			add( controls , text , true , component.getX( ).getValue( ) , component.getY( ).getValue( ) , component.getWidth( ).getValue( ) , component.getHeight( ).getValue( ) );
		}
		else if( component instanceof UIPanel )
		{
			for( Element element : ( List< Element > )field( component , UIPanel.class , "elements" ) )
			{
				if( element instanceof TextElement )
				{
					add( controls , text( ( TextElement )element ) , false , element.getX( ).getValue( ) , element.getY( ).getValue( ) , element.getWidth( ).getValue( ) , element.getHeight( ).getValue( ) );
				}
			}
			for( UIComponent child : new ArrayList<>( ( List< UIComponent > )field( component , UIPanel.class , "components" ) ) )
			{
				collect( child , controls );
			}
		}
		else if( component instanceof UIDynamicList )
		{
			collect( ( UIComponent )field( component , UIDynamicList.class , "table" ) , controls );
		}
	}

	@SuppressWarnings( "unchecked" )
	private static void textsWithin( final UIComponent component , final List< String > texts )
	{
		if( component instanceof UIPanel )
		{
			for( Element element : ( List< Element > )field( component , UIPanel.class , "elements" ) )
			{
				if( element instanceof TextElement && !text( ( TextElement )element ).isEmpty( ) )
				{
					texts.add( text( ( TextElement )element ) );
				}
			}
			for( UIComponent child : ( List< UIComponent > )field( component , UIPanel.class , "components" ) )
			{
				textsWithin( child , texts );
			}
		}
	}

	private static String text( final TextElement element )
	{
		StringBuilder text = new StringBuilder( );
		for( List< Text > line : element.getText( ) )
		{
			for( Text part : line )
			{
				text.append( part.getText( ) );
			}
			text.append( ' ' );
		}
		return text.toString( ).trim( );
	}

	/**
	 * Adds what lies at least partly on the screen
	 */
	private static void add( final List< Control > controls , final String text , final boolean button , final float x , final float y , final float width , final float height )
	{
		if( !text.isEmpty( ) && width > 0 && height > 0 && x < WIDTH && x + width > 0 && y < HEIGHT && y + height > 0 )
		{
			controls.add( new Control( text , button , x , y , width , height ) );
		}
	}

	public static Object field( final Object owner , final Class< ? > type , final String name )
	{
		try
		{
			Field field = type.getDeclaredField( name );
			field.setAccessible( true );
			return field.get( owner );
		}
		catch( ReflectiveOperationException e )
		{
			throw new IllegalStateException( e );
		}
	}

	/**
	 * A control or label on the screen, in the engine's coordinates
	 */
	private static final class Control
	{

		private final String text;
		private final boolean button;
		private final float x , y , width , height;

		private Control( final String text , final boolean button , final float x , final float y , final float width , final float height )
		{
			this.text = text;
			this.button = button;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

	}

}

// End of File
