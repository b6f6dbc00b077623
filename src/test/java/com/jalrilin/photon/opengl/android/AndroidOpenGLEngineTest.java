/*
 * These Robolectric tests build an AndroidOpenGLEngine on a set-up activity, call its surface
 * view's renderer callbacks directly, and record what the adapter receives. Each test calls start
 * first: it sets the touch-screen feature, builds the engine, and creates and sizes the surface so
 * that frames can be drawn. Input events are made with MotionEvent.obtain, handed to the view and
 * recycled straight away. The tests therefore check that the engine copies what it needs before
 * the event object is reused.
 */
package com.jalrilin.photon.opengl.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.jalrilin.photon.EngineAdapter;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.camera.OrbitCamera;
import com.jalrilin.photon.opengl.OpenGLSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lwjgl.util.vector.Vector2f;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith( RobolectricTestRunner.class )
public class AndroidOpenGLEngineTest
{

	/**
	 * Filled by onError; the whole-frame test expects it to stay empty.
	 */
	private final List< Object > errors = new ArrayList<>( );
	private final List< String > input = new ArrayList<>( );
	/**
	 * Counts onFrame calls.
	 */
	private final int[] frames = new int[1];
	private final OpenGLSettings settings = new OpenGLSettings( 2 , 2 , 1 , 1 , GLES20.GL_LINEAR , GLES20.GL_LINEAR , GLES20.GL_LINEAR , 128 );
	private AndroidOpenGLEngine engine;
	private GLSurfaceView.Renderer renderer;

	private void start( final boolean touchScreen )
	{
		Activity activity = Robolectric.buildActivity( Activity.class ).setup( ).get( );
		// Whether the engine finds a touch screen decides how a second finger is read: as a drag,
		// or as the second mouse button.
		shadowOf( activity.getPackageManager( ) ).setSystemFeature( PackageManager.FEATURE_TOUCHSCREEN , touchScreen );
		engine = new AndroidOpenGLEngine( activity , 4 , new EngineAdapter( )
		{
			@Override
			public void onFrame( final long deltaTime )
			{
				frames[0]++;
			}

			@Override
			public void onError( final Exception exception )
			{
				errors.add( exception );
			}

			@Override
			public void onMousePointerDown( final int button , final Vector2f position )
			{
				input.add( "down " + button );
			}

			@Override
			public void onTouchDragged( final Vector2f from , final Vector2f to , final int pointerId )
			{
				input.add( "dragged " + from.getX( ) + " to " + to.getX( ) );
			}
		} , new Universe( ) , new OrbitCamera( 1f , 30f ) , settings , 1000000 , true , 0.02f )
		{
			// Left empty, so a lost context during a test does nothing.
			@Override
			protected void handleContextLost( )
			{
			}
		};
		// The surface view is also the renderer, so the test calls its callbacks on the test
		// thread instead of a GL thread.
		renderer = ( GLSurfaceView.Renderer )engine.getSurfaceView( );
		renderer.onSurfaceCreated( null , null );
		// The surface is 720 wide and 1280 high.
		renderer.onSurfaceChanged( null , 720 , 1280 );
	}

	/**
	 * Dispatches one event with a pointer at each (x, y) pair, then recycles it as Android does once it is dispatched.
	 */
	private void touch( final int action , final float... xy )
	{
		// Each (x, y) pair is one pointer, with ids starting at 0: (300, 600, 500, 900) gives
		// pointers 0 and 1, and a trailing odd value is ignored.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ xy.length / 2 ];
		MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[ xy.length / 2 ];
		for( int i = 0 ; i < properties.length ; i++ )
		{
			properties[ i ] = new MotionEvent.PointerProperties( );
			properties[ i ].id = i;
			coordinates[ i ] = new MotionEvent.PointerCoords( );
			coordinates[ i ].x = xy[ i * 2 ];
			coordinates[ i ].y = xy[ i * 2 + 1 ];
		}
		MotionEvent event = MotionEvent.obtain( 0 , 0 , action , properties.length , properties , coordinates , 0 , 0 , 1f , 1f , 0 , 0 , InputDevice.SOURCE_TOUCHSCREEN , 0 );
		engine.getSurfaceView( ).dispatchTouchEvent( event );
		// Recycling right after dispatch means a later read of this event by the engine would see
		// the reused object.
		event.recycle( );
	}

	/**
	 * Hands the view's captured-pointer listener one mouse event with the given buttons held, then recycles it.
	 */
	private void capture( final int buttonState )
	{
		MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties( ) };
		MotionEvent.PointerCoords[] coordinates = { new MotionEvent.PointerCoords( ) };
		MotionEvent event = MotionEvent.obtain( 0 , 0 , MotionEvent.ACTION_MOVE , 1 , properties , coordinates , 0 , buttonState , 1f , 1f , 0 , 0 , InputDevice.SOURCE_MOUSE_RELATIVE , 0 );
		// Reaches the captured-pointer listener that the engine set on the view through View's
		// private mListenerInfo field, so the call needs no pointer capture.
		Object listeners = ReflectionHelpers.getField( engine.getSurfaceView( ) , "mListenerInfo" );
		ReflectionHelpers.< View.OnCapturedPointerListener >getField( listeners , "mOnCapturedPointerListener" ).onCapturedPointer( engine.getSurfaceView( ) , event );
		event.recycle( );
	}

	@Test
	public void aWholeFrameRunsOnTheStandInDriver( ) throws Exception
	{
		start( true );
		renderer.onDrawFrame( null );
		renderer.onDrawFrame( null );
		// New settings rebuild the shader variant, and the next frame draws with it.
		engine.changeSettings( settings );
		renderer.onDrawFrame( null );
		// An error in any of the three frames would appear here.
		assertEquals( new ArrayList<>( ) , errors );
		assertTrue( frames[0] > 0 );
	}

	@Test
	public void aDragIsDeliveredOnTheNextFrameAfterItsEventIsRecycled( )
	{
		start( true );
		touch( MotionEvent.ACTION_DOWN , 100 , 600 );
		touch( MotionEvent.ACTION_MOVE , 300 , 600 );
		// A second finger lands before the frame, in the event object that Android hands out again.
		touch( MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT , 300 , 600 , 500 , 900 );
		renderer.onDrawFrame( null );
		// The adapter records only presses and drags, so one drag from 100 to 300 is the only
		// entry, read correctly although its event was recycled and reused.
		assertEquals( List.of( "dragged 100.0 to 300.0" ) , input );
	}

	@Test
	public void aCapturedClickIsReadBeforeItsEventIsRecycled( )
	{
		start( false );
		capture( MotionEvent.BUTTON_PRIMARY );
		// The release comes in the event object that Android hands out again.
		capture( 0 );
		renderer.onDrawFrame( null );
		// The primary button is reported as button 0; the release leaves no entry because the
		// adapter does not record releases.
		assertEquals( List.of( "down 0" ) , input );
	}

	@Test
	public void aSecondFingerPressesTheSecondButtonWithoutATouchScreen( )
	{
		start( false );
		touch( MotionEvent.ACTION_DOWN , 100 , 600 );
		touch( MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT , 100 , 600 , 200 , 600 );
		// Checked before any frame is drawn, so the second finger's press is delivered at once,
		// and the first finger adds no entry.
		assertEquals( List.of( "down 1" ) , input );
	}

}

// End of File
