package com.jalrilin.photon.opengl.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.jalrilin.photon.EngineAdapter;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.camera.OrbitCamera;
import com.jalrilin.photon.opengl.OpenGLSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class AndroidOpenGLEngineTest
{

	@Test
	public void aWholeFrameRunsOnTheStandInDriver( )
	{
		Activity activity = Robolectric.buildActivity( Activity.class ).setup( ).get( );
		List< Exception > errors = new ArrayList<>( );
		int[] frames = new int[1];
		AndroidOpenGLEngine engine = new AndroidOpenGLEngine( activity , 4 , new EngineAdapter( )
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
		} , new Universe( ) , new OrbitCamera( 1f , 30f ) , new OpenGLSettings( 2 , 2 , 1 , 1 , GLES20.GL_LINEAR , GLES20.GL_LINEAR , GLES20.GL_LINEAR , 128 ) , 1000000 , true , 0.02f )
		{
			@Override
			protected void handleContextLost( )
			{
			}
		};
		GLSurfaceView.Renderer renderer = ( GLSurfaceView.Renderer )engine.getSurfaceView( );
		renderer.onSurfaceCreated( null , null );
		renderer.onSurfaceChanged( null , 720 , 1280 );
		renderer.onDrawFrame( null );
		renderer.onDrawFrame( null );
		assertEquals( new ArrayList<>( ) , errors );
		assertTrue( frames[0] > 0 );
	}

}

// End of File
