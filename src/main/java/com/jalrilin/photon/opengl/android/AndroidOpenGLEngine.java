/*
 * Connects the engine to Android through a GLSurfaceView whose renderer callbacks run each frame:
 * onDrawFrame calls the base engine's onFrame, then drains the tasks queued with runNextFrame. The
 * inner API classes turn the engine's abstract graphics calls into GLES20, GLES30 and GLES31 calls
 * for framebuffers, textures, shaders, buffers and vertex arrays. Touch, captured-mouse, key and
 * back-button input arrives on the view's callbacks and is mostly wrapped in Runnables on a
 * concurrent queue, which pollInput drains to call the listener. Many GL queries share the
 * one-element getIntegerResult array, so each query's result must be read before the next query
 * overwrites it. The first surface creation runs the engine's initialisation, and any later one
 * calls handleContextLost.
 */
package com.jalrilin.photon.opengl.android;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLES31;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.jalrilin.photon.Element;
import com.jalrilin.photon.EngineListener;
import com.jalrilin.photon.Index;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.camera.Camera;
import com.jalrilin.photon.input.InputDevice;
import com.jalrilin.photon.opengl.OpenGLEngine;
import com.jalrilin.photon.opengl.OpenGLSettings;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.texture.TextureManager;
import com.jalrilin.photon.texture.TextureReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * Base class for OpenGL ES engines running on Android
 */
public abstract class AndroidOpenGLEngine extends OpenGLEngine {

	/**
	 * The number of nanoseconds that are in one millisecond
	 */
	private static final long NANO_RESOLUTION = 1000000L;
	/**
	 * {@link Context} of the current application
	 */
	private Context context;
	/**
	 * The number of samples to use for MSAA
	 */
	private int samples;
	/**
	 * Whether this device supports touch screen input
	 */
	private boolean touchScreenSupported;
	/**
	 * The {@link GLSurfaceView} used to interface with an Activity
	 */
	private AndroidOpenGLEngineSurfaceView surfaceView;
	/**
	 * Translates Android touch, mouse and key events for the engine
	 */
	private AndroidInputDevice inputDevice;
	/**
	 * The queue of tasks this {@link AndroidOpenGLEngine} must complete next frame
	 */
	private ConcurrentLinkedQueue<Runnable> eventQueue;
	/**
	 * Whether this Engine has been terminated
	 */
	private boolean terminated;
	/**
	 * Used as reference when gl methods need to return a single integer
	 */
	protected int[] getIntegerResult;

	/**
	 * Constructs a new {@link AndroidOpenGLEngine}
	 *
	 * @param context					{@link Context} of the current application
	 * @param samples					The number of samples to use for MSAA
	 * @param listener					Callback to notify of engine events
	 * @param rootUniverse				The root universe that this engine is rendering
	 * @param camera					The {@link Camera} that will be used for retrieving positional information
	 * @param glSettings				{@link OpenGLSettings} that detail the {@link OpenGLEngine}'s capabilities
	 * @param fpsLimit					The FPS to limit rendering to
	 * @param swipeDistanceThreshold	The percentage of the diagonal length of the screen that defines 'large enough' swipe gesture
	 */
	public AndroidOpenGLEngine( final Context context , final int samples , final EngineListener listener , final Universe rootUniverse , final Camera camera , final OpenGLSettings glSettings , final int fpsLimit , final boolean vsync , final float swipeDistanceThreshold ) {
		super( listener , rootUniverse , camera , glSettings , fpsLimit , vsync );
		this.context = context;
		this.samples = samples;
		// Read once at construction. It decides whether input is treated as touch gestures or as a
		// captured mouse with a drawn pointer sprite, both in the input device and in the pointer
		// drawing step.
		this.touchScreenSupported = context.getPackageManager( ).hasSystemFeature( PackageManager.FEATURE_TOUCHSCREEN );
		// Must come before the input device is built, because the AndroidInputDevice constructor
		// registers a captured-pointer listener on surfaceView when there is no touch screen.
		surfaceView = new AndroidOpenGLEngineSurfaceView( context , samples );
		// The input device reads context, touchScreenSupported and surfaceView in its constructor,
		// so this line has to follow their assignments. The factor passed here is turned into a
		// pixel threshold from the surface diagonal.
		inputDevice = new AndroidInputDevice( swipeDistanceThreshold );
		eventQueue = new ConcurrentLinkedQueue<>( );
		// One-element scratch array shared by the GL query wrappers below. Every query writes
		// index 0, so callers copy the value out straight away.
		getIntegerResult = new int[1];
	}

	/**
	 * Marks this engine as terminated
	 */
	public void stop( ) {
		terminated = true;
	}

	@Override
	protected void onDebug( final String s ) {
		System.out.println( s );
	}

	@Override
	public void runNextFrame( final Runnable runnable ) {
		// ConcurrentLinkedQueue accepts tasks from any thread. They run inside onDrawFrame after
		// onFrame returns, so a task queued during one frame runs once that frame's rendering is
		// done.
		eventQueue.add( runnable );
	}

	@Override
	public void checkErrors( ) {
	}

	@Override
	protected long onGetCurrentTime( ) {
		// System.nanoTime is monotonic, so this millisecond clock ignores wall-clock changes. For
		// example 2,500,000,000 ns divided by NANO_RESOLUTION gives 2500 ms.
		return System.nanoTime( ) / NANO_RESOLUTION;
	}

	/**
	 * Retrieves the {@link GLSurfaceView} linked to this engine
	 *
	 * @return The {@link GLSurfaceView} used to construct this engine
	 */
	public GLSurfaceView getSurfaceView( ) {
		return surfaceView;
	}

	@Override
	protected TextureManager< OpenGLSettings > createTextureManager( ) {
		return new AndroidOpenGLTextureManager( );
	}

	/**
	 * Updates engine attributes when surface is resized
	 *
	 * @param width		The width of the viewport
	 * @param height	The height of the viewport
	 */
	private void resize( final int width , final int height ) {
		// The width and height are stored before the input device is told, because onEngineResized
		// recomputes the swipe threshold from these values. onResize runs last so the base engine
		// sees the new size.
		getWidth( ).setValue( width );
		getHeight( ).setValue( height );
		inputDevice.onEngineResized( );
		onResize( );
	}

	/**
	 * Notifies this {@link AndroidOpenGLEngine} that the Back button has been pressed
	 */
	public void onBackButtonPressed( ) {
		// The press reaches the listener only when pollInput drains the input device's queue, not
		// on the calling thread.
		surfaceView.onBackButtonPressed( );
	}

	/**
	 * Notifies this engine that it has lost control of the OpenGL context
	 */
	protected abstract void handleContextLost( );

	@Override
	protected OpenGLApi< ?, ?, ?, ?, ?, ? > onCreateApi( ) throws Exception {
		// This engine always builds the ES 3.0 API, whatever getGlEsVersion reports.
		return new AndroidEs30Api( );
	}

	/**
	 * Retrieves the major OpenGL|ES version reported by the current device
	 *
	 * @param context The Android context
	 * @return The major version reported, or 1 if none is reported
	 */
	public static int getGlEsVersion( final Context context ) {
		// Android reports the OpenGL ES version as a feature entry that has no name, so the loop
		// looks for the first entry whose name is null.
		FeatureInfo[] infos = context.getPackageManager( ).getSystemAvailableFeatures( );
		if( infos != null && infos.length > 0 ) {
			for( FeatureInfo info : infos ) {
				if( info.name == null ) {
					// reqGlEsVersion holds the major version in its upper 16 bits. For example
					// 0x00030001 masked and shifted right by 16 gives 3. A zero value means no
					// version was given, so 1 is returned.
					return info.reqGlEsVersion != 0 ? ( info.reqGlEsVersion & 0xffff0000 ) >> 16 : 1;
				}
			}
		}
		// Reached when there are no features or no unnamed entry.
		return 1;
	}

	public void setPointerIcon( final Texture texture , final float hotspotX , final float hotspotY , final float width , final float height ) {
		// The sprite is drawn only on devices without a touch screen, and only once a texture has
		// been set.
		inputDevice.setPointerIcon( texture , hotspotX , hotspotY , width , height );
	}

	/**
	 * Android API calls for an OpenGL engine
	 */
	protected abstract class AndroidApi extends OpenGLApi< AndroidBuffer , Index , AndroidProgram , Index , Index , Index > {

		/**
		 * Stores the values to clear the current color buffer with
		 */
		private float[] clearColorValues;
		/**
		 * Stores the values to clear the current depth buffer with
		 */
		private float[] clearDepthValues;

		/**
		 * Constructs a new {@code AndroidApi}
		 *
		 * @throws Exception Any error generated during initialisation
		 */
		protected AndroidApi( ) throws Exception {
			// Zero in all four channels, used by glClearBufferfv on color attachment 0.
			clearColorValues = new float[]{ 0f , 0f , 0f , 0f };
			// glClearBufferfv with GL_DEPTH reads only the first element, and 1 clears depth to
			// the far end of the default range.
			clearDepthValues = new float[]{ 1f , 1f , 1f , 1f };
		}

		@Override
		protected int onGetTextureLimit( ) throws Exception {
			// Counts the texture units the fragment stage can sample from at once.
			GLES20.glGetIntegerv( GLES20.GL_MAX_TEXTURE_IMAGE_UNITS , getIntegerResult , 0 );
			return getIntegerResult[0];
		}

		@Override
		protected void onSetViewport( final int x , final int y , final int width , final int height ) throws Exception {
			GLES20.glViewport( x , y , width , height );
		}

		@Override
		protected void onClearAlpha( ) throws Exception {
			// Masking off red, green and blue limits the clear to the alpha channel. The mask must
			// be restored afterwards, or every later draw and clear would write alpha only.
			GLES20.glColorMask( false , false , false , true );
			GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
			GLES20.glColorMask( true , true , true , true );
		}

		@Override
		protected void onClearColor( ) throws Exception {
			GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );
		}

		@Override
		protected void onClearColorAndDepth( ) throws Exception {
			GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
		}

		@Override
		protected void onDisableScissor( ) throws Exception {
			GLES20.glDisable( GLES20.GL_SCISSOR_TEST );
		}

		@Override
		protected void onEnableScissor( final int x , final int y , final int width , final int height ) throws Exception {
			// The box only limits drawing while the test is enabled. onDisableScissor turns the
			// test off but leaves the last box in GL state.
			GLES20.glEnable( GLES20.GL_SCISSOR_TEST );
			GLES20.glScissor( x , y , width , height );
		}

		@Override
		protected void onActivateWireframe( ) {
			//Wireframe mode is not available in OpenGL ES
		}

		@Override
		protected void onDeactivateWireframe( ) {
			//Wireframe mode is not available in OpenGL ES
		}

		@Override
		protected void onCullBackFace( ) throws Exception {
			// Only chooses which face is culled. Nothing is culled unless onEnableFaceCulling has
			// turned culling on, which onSetup already does.
			GLES20.glCullFace( GLES20.GL_BACK );
		}

		@Override
		protected void onCullFrontFace( ) throws Exception {
			GLES20.glCullFace( GLES20.GL_FRONT );
		}

		@Override
		protected int onGetFirstTextureIndex( ) throws Exception {
			// Returns the GL enum for unit 0, and onActivateTexture passes its argument straight
			// to glActiveTexture, so callers select unit n by adding n to this base.
			return GLES20.GL_TEXTURE0;
		}

		@Override
		protected void onDisableFaceCulling( ) throws Exception {
			GLES20.glDisable( GLES20.GL_CULL_FACE );
		}

		@Override
		protected void onEnableFaceCulling( ) throws Exception {
			GLES20.glEnable( GLES20.GL_CULL_FACE );
		}

		@Override
		protected void onDisableDepthWriting( ) throws Exception {
			GLES20.glDepthMask( false );
		}

		@Override
		protected void onEnableDepthWriting( ) throws Exception {
			GLES20.glDepthMask( true );
		}

		@Override
		protected void onDisableDepthTesting( ) throws Exception {
			GLES20.glDisable( GLES20.GL_DEPTH_TEST );
		}

		@Override
		protected void onEnableDepthTesting( ) throws Exception {
			GLES20.glEnable( GLES20.GL_DEPTH_TEST );
		}

		@Override
		protected Index onCreateFrameBuffer( ) throws Exception {
			// The new framebuffer name is read from the shared scratch array. It is not bound
			// here, so the attach calls below need it bound first through onBindFrameBuffer.
			GLES20.glGenFramebuffers( 1 , getIntegerResult , 0 );
			return new Index( getIntegerResult[0] );
		}

		@Override
		protected AndroidBuffer onCreateLocalBuffer( final int size ) {
			// The size is in floats. AndroidBuffer turns it into bytes.
			return new AndroidBuffer( size );
		}

		@Override
		protected TextureReference onCreateFrameBufferColorTexture( final int width , final int height , final boolean multiSample ) {
			int frameBufferColorTexture = 0;
			// The texture name comes from the shared scratch array and is copied to a local before
			// any other query can overwrite it.
			GLES20.glGenTextures( 1 , getIntegerResult , 0 );
			frameBufferColorTexture = getIntegerResult[0];
			// Multisampled textures use their own binding target, so the parameters, the storage
			// and the attachment must all name the same target that is chosen here.
			if( multiSample ) {
				GLES20.glBindTexture( GLES31.GL_TEXTURE_2D_MULTISAMPLE , frameBufferColorTexture );
				GLES20.glTexParameteri( GLES31.GL_TEXTURE_2D_MULTISAMPLE , GLES20.GL_TEXTURE_WRAP_S , GLES20.GL_CLAMP_TO_EDGE );
				GLES20.glTexParameteri( GLES31.GL_TEXTURE_2D_MULTISAMPLE , GLES20.GL_TEXTURE_WRAP_T , GLES20.GL_CLAMP_TO_EDGE );
				GLES20.glTexParameteri( GLES31.GL_TEXTURE_2D_MULTISAMPLE , GLES20.GL_TEXTURE_MAG_FILTER , glSettings.getMagnificationTextureDetail( ) );
				GLES20.glTexParameteri( GLES31.GL_TEXTURE_2D_MULTISAMPLE , GLES20.GL_TEXTURE_MIN_FILTER , glSettings.getMinificationTextureDetail( ) );
				// Immutable storage for all samples in one call, with the fixed-sample-locations
				// flag set to true. The requested sample count is used here without the
				// GL_MAX_SAMPLES clamp that the renderbuffer paths apply.
				GLES31.glTexStorage2DMultisample( GLES31.GL_TEXTURE_2D_MULTISAMPLE , samples , GLES30.GL_RGBA8 , width , height , true );
				GLES20.glBindTexture( GLES31.GL_TEXTURE_2D_MULTISAMPLE , 0 );
			} else {
				GLES20.glBindTexture( GLES20.GL_TEXTURE_2D , frameBufferColorTexture );
				GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_WRAP_S , GLES20.GL_CLAMP_TO_EDGE );
				GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_WRAP_T , GLES20.GL_CLAMP_TO_EDGE );
				GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_MAG_FILTER , glSettings.getMagnificationTextureDetail( ) );
				GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D , GLES20.GL_TEXTURE_MIN_FILTER , glSettings.getMinificationTextureDetail( ) );
				// Null pixel data allocates RGBA8 storage of width by height without uploading
				// anything, which is all a render target needs.
				GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D , 0 , GLES30.GL_RGBA8 , width , height , 0 , GLES20.GL_RGBA , GLES20.GL_UNSIGNED_BYTE , null );
				GLES20.glBindTexture( GLES20.GL_TEXTURE_2D , 0 );
			}
			// Attaches to whatever framebuffer is bound to GL_FRAMEBUFFER at call time, so the
			// target framebuffer has to be bound beforehand. The texture itself was already
			// unbound above.
			GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER , GLES20.GL_COLOR_ATTACHMENT0 , multiSample ? GLES31.GL_TEXTURE_2D_MULTISAMPLE : GLES20.GL_TEXTURE_2D , frameBufferColorTexture , 0 );
			return new TextureReference( frameBufferColorTexture );
		}

		@Override
		protected Index onCreateFrameBufferDepthBuffer( final int width , final int height , final boolean multiSample ) {
			// Renderbuffers must be bound for glRenderbufferStorage to act on them, so this one is
			// bound now and unbound once storage exists.
			GLES20.glGenRenderbuffers( 1 , getIntegerResult , 0 );
			int depthRenderBuffer = getIntegerResult[0];
			GLES20.glBindRenderbuffer( GLES20.GL_RENDERBUFFER , depthRenderBuffer );
			if( multiSample ) {
				int[] maxSamples = new int[]{ 0 };
				GLES20.glGetIntegerv( GLES30.GL_MAX_SAMPLES , maxSamples , 0 );
				// Clamps the requested sample count to what the driver reports. For example,
				// samples 8 with GL_MAX_SAMPLES 4 allocates 4 samples.
				GLES30.glRenderbufferStorageMultisample( GLES20.GL_RENDERBUFFER , Math.min( maxSamples[0] , samples ) , GLES30.GL_DEPTH_COMPONENT32F , width , height );
			} else {
				GLES20.glRenderbufferStorage( GLES20.GL_RENDERBUFFER , GLES30.GL_DEPTH_COMPONENT32F , width , height );
			}
			GLES20.glBindRenderbuffer( GLES20.GL_RENDERBUFFER , 0 );
			// Like the color texture, this attaches to the currently bound framebuffer, this time
			// as its depth attachment.
			GLES20.glFramebufferRenderbuffer( GLES20.GL_FRAMEBUFFER , GLES20.GL_DEPTH_ATTACHMENT , GLES20.GL_RENDERBUFFER , depthRenderBuffer );
			return new Index( depthRenderBuffer );
		}

		@Override
		protected Index onCreateFrameBufferColorBuffer( final int width , final int height , final boolean multiSample ) {
			GLES20.glGenRenderbuffers( 1 , getIntegerResult , 0 );
			int colorRenderBuffer = getIntegerResult[0];
			GLES20.glBindRenderbuffer( GLES20.GL_RENDERBUFFER , colorRenderBuffer );
			if( multiSample ) {
				int[] maxSamples = new int[1];
				GLES20.glGetIntegerv( GLES30.GL_MAX_SAMPLES , maxSamples , 0 );
				// Uses the same clamp as the depth path, so color and depth attachments created
				// with the same settings get matching sample counts.
				GLES30.glRenderbufferStorageMultisample( GLES20.GL_RENDERBUFFER , Math.min( maxSamples[0] , samples ) , GLES30.GL_RGBA8 , width , height );
			} else {
				GLES20.glRenderbufferStorage( GLES20.GL_RENDERBUFFER , GLES30.GL_RGBA8 , width , height );
			}
			GLES20.glBindRenderbuffer( GLES20.GL_RENDERBUFFER , 0 );
			GLES20.glFramebufferRenderbuffer( GLES20.GL_FRAMEBUFFER , GLES20.GL_COLOR_ATTACHMENT0 , GLES20.GL_RENDERBUFFER , colorRenderBuffer );
			return new Index( colorRenderBuffer );
		}

		@Override
		protected void onCopyFrameBufferDepth( final Index sourceFrameBuffer , final int sourceX , final int sourceY , final int sourceWidth , final int sourceHeight , final Index destinationFrameBuffer , final int destinationX , final int destinationY , final int destinationWidth , final int destinationHeight ) {
			// Binding the read and draw targets separately lets the blit copy between two
			// framebuffers without changing the GL_FRAMEBUFFER binding used elsewhere.
			GLES20.glBindFramebuffer( GLES31.GL_READ_FRAMEBUFFER , sourceFrameBuffer.getValue( ) );
			GLES20.glBindFramebuffer( GLES31.GL_DRAW_FRAMEBUFFER , destinationFrameBuffer.getValue( ) );
			// Width and height are turned into the end corners that glBlitFramebuffer expects. For
			// example, source (0, 0, 800, 600) becomes corners (0, 0) and (800, 600). GL only
			// permits nearest filtering when blitting depth.
			GLES31.glBlitFramebuffer( sourceX , sourceY , sourceX + sourceWidth , sourceY + sourceHeight , destinationX , destinationY , destinationX + destinationWidth , destinationY + destinationHeight , GLES20.GL_DEPTH_BUFFER_BIT , GLES20.GL_NEAREST );
		}

		@Override
		protected void onCopyFrameBufferColour( final Index sourceFrameBuffer , final int sourceX , final int sourceY , final int sourceWidth , final int sourceHeight , final Index destinationFrameBuffer , final int destinationX , final int destinationY , final int destinationWidth , final int destinationHeight ) {
			GLES20.glBindFramebuffer( GLES31.GL_READ_FRAMEBUFFER , sourceFrameBuffer.getValue( ) );
			GLES20.glBindFramebuffer( GLES31.GL_DRAW_FRAMEBUFFER , destinationFrameBuffer.getValue( ) );
			// Nearest filtering means that when the source and destination rectangles differ in
			// size, pixels are repeated or dropped rather than blended.
			GLES31.glBlitFramebuffer( sourceX , sourceY , sourceX + sourceWidth , sourceY + sourceHeight , destinationX , destinationY , destinationX + destinationWidth , destinationY + destinationHeight , GLES20.GL_COLOR_BUFFER_BIT , GLES20.GL_NEAREST );
		}

		@Override
		protected void onBindFrameBuffer( final Index frameBuffer ) {
			// Binds both the read and the draw target. Name 0 selects the window surface, as
			// returned by onGetBackBuffer.
			GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER , frameBuffer.getValue( ) );
		}

		@Override
		protected void onBindTexture( final TextureReference texture ) throws Exception {
			// Binds only to GL_TEXTURE_2D on the unit chosen earlier with onActivateTexture.
			// Multisampled color textures use a different target and are not bound by this method.
			GLES20.glBindTexture( GLES20.GL_TEXTURE_2D , texture.getIntegerReference( ) );
		}

		@Override
		protected void onActivateTexture( final int index ) throws Exception {
			// Expects the full GL enum, that is onGetFirstTextureIndex plus the unit number, not a
			// bare unit index.
			GLES20.glActiveTexture( index );
		}

		@Override
		protected void onAttachFrameBufferDepthBuffer( final Index depthBuffer ) {
			GLES20.glFramebufferRenderbuffer( GLES20.GL_FRAMEBUFFER , GLES20.GL_DEPTH_ATTACHMENT , GLES20.GL_RENDERBUFFER , depthBuffer.getValue( ) );
		}

		@Override
		protected void onDeleteTexture( final TextureReference texture ) {
			// The GL delete call takes an array, so the single name is wrapped in one.
			int[] textures = new int[]{ texture.getIntegerReference( ) };
			GLES20.glDeleteTextures( 1 , textures , 0 );
		}

		@Override
		protected void onDeleteRenderBuffer( final Index renderBuffer ) {
			int[] renderBuffers = new int[]{ renderBuffer.getValue( ) };
			GLES20.glDeleteRenderbuffers( 1 , renderBuffers , 0 );
		}

		@Override
		protected void onDrawQuad( ) throws Exception {
			// Six vertices make two triangles starting at vertex 0 of whatever vertex state is
			// bound, which is enough for a quad stored as two separate triangles.
			GLES20.glDrawArrays( GLES20.GL_TRIANGLES , 0 , 6 );
		}

		@Override
		protected void onDrawArrays( final int first , final int length ) throws Exception {
			GLES20.glDrawArrays( GLES20.GL_TRIANGLES , first , length );
		}

		@Override
		protected AndroidProgram onCreateProgram( final String vertexSource , final String fragmentSource ) {
			// Both shaders are compiled here, but compile errors are not checked. onCheckShader is
			// where the info logs are fetched.
			int vertexShader = GLES20.glCreateShader( GLES20.GL_VERTEX_SHADER );
			GLES20.glShaderSource( vertexShader , vertexSource );
			GLES20.glCompileShader( vertexShader );
			int fragmentShader = GLES20.glCreateShader( GLES20.GL_FRAGMENT_SHADER );
			GLES20.glShaderSource( fragmentShader , fragmentSource );
			GLES20.glCompileShader( fragmentShader );
			// The program is left unlinked so attribute locations can still be bound.
			// onBindAttributeLocation only takes effect at the next link, so it must be called
			// before onLinkProgram.
			int shaderProgram = GLES20.glCreateProgram( );
			GLES20.glAttachShader( shaderProgram , vertexShader );
			GLES20.glAttachShader( shaderProgram , fragmentShader );
			// The shader names are kept so onDeleteProgram and onCheckShader can reach them later.
			return new AndroidProgram( shaderProgram , vertexShader , fragmentShader );
		}

		@Override
		protected void onUseProgram( final AndroidProgram programReference ) {
			GLES20.glUseProgram( programReference.getShaderProgram( ) );
		}

		@Override
		protected void onLinkProgram( final AndroidProgram programReference ) {
			// Validation checks the program against the current GL state, so it is done right
			// after linking.
			GLES20.glLinkProgram( programReference.getShaderProgram( ) );
			GLES20.glValidateProgram( programReference.getShaderProgram( ) );
		}

		@Override
		protected void onDeleteProgram( final AndroidProgram program ) {
			// The shaders are deleted together with the program, so an AndroidProgram owns all
			// three names and must not be used after this call.
			GLES20.glDeleteProgram( program.getShaderProgram( ) );
			GLES20.glDeleteShader( program.getVertexShader( ) );
			GLES20.glDeleteShader( program.getFragmentShader( ) );
		}

		@Override
		protected Index onGetUniformLocation( final AndroidProgram androidProgram , final String name ) {
			// GL returns -1 for a name that is missing or was optimised away. GL ignores uniform
			// uploads to -1, so such a location is harmless to pass to the setters.
			return new Index( GLES20.glGetUniformLocation( androidProgram.getShaderProgram( ) , name ) );
		}

		@Override
		protected void onSetUniformValue( final Index uniformLocation , final int value ) {
			GLES20.glUniform1i( uniformLocation.getValue( ) , value );
		}

		@Override
		protected void onSetUniformValue( final Index uniformLocation , final float value ) {
			GLES20.glUniform1f( uniformLocation.getValue( ) , value );
		}

		@Override
		protected void onSetUniformVectorValue( final Index uniformLocation , final AndroidBuffer value ) {
			// The buffer uploads itself as one vec4 read from its current position, so it should
			// have been flipped by onBufferingFinished first.
			value.onUpdateUniformVector( uniformLocation.getValue( ) );
		}

		@Override
		protected void onSetUniformMatrixValue( final Index uniformLocation , final AndroidBuffer value ) {
			value.onUpdateUniformMatrix( uniformLocation.getValue( ) );
		}

		@Override
		protected void onBindAttributeLocation( final AndroidProgram androidProgram , final int location , final String name ) {
			// Only affects the next onLinkProgram on this program.
			GLES20.glBindAttribLocation( androidProgram.getShaderProgram( ) , location , name );
		}

		@Override
		protected Index onGetBackBuffer( ) throws Exception {
			// Framebuffer 0 is the surface that GLSurfaceView presents.
			return new Index( 0 );
		}

		@Override
		protected void onClearCurrentBufferColor( ) throws Exception {
			// Unlike onClearColor, this clears draw buffer 0 of the bound framebuffer to the
			// stored zeros regardless of the glClearColor state.
			GLES30.glClearBufferfv( GLES30.GL_COLOR , 0 , clearColorValues , 0 );
		}

		@Override
		protected void onClearCurrentBufferDepth( ) throws Exception {
			// Uses glClearBufferfv instead of glClear, so the glClearDepthf value set in onSetup
			// does not take part.
			GLES30.glClearBufferfv( GLES30.GL_DEPTH , 0 , clearDepthValues , 0 );
		}
	}

	private class AndroidEs30Api extends AndroidApi {

		protected AndroidEs30Api( ) throws Exception {
			super( );
		}

		@Override
		protected OpenGLVariant onCreateVariant( ) throws Exception {
			// Returns the variant that carries the ES 3.0 vertex array, uniform buffer, mapping
			// and instancing calls.
			return new AndroidEs30Variant( );
		}

		private class AndroidEs30Variant extends OpenGL33Variant< Index > {

			protected AndroidEs30Variant( ) throws Exception {
				super( );
			}

			@Override
			protected Index onCreateVao( ) {
				int[] index = new int[1];
				// Vertex arrays keep attribute pointers and enabled flags, so attributes set up
				// while one is bound are restored whenever it is bound again.
				GLES31.glGenVertexArrays( 1 , index , 0 );
				return new Index( index[0] );
			}

			@Override
			protected void onBindVao( final Index index ) {
				GLES31.glBindVertexArray( index.getValue( ) );
			}

			@Override
			protected void onDeleteVao( final Index index ) {
				int[] intIndex = new int[1];
				intIndex[0] = index.getValue( );
				GLES31.glDeleteVertexArrays( 1 , intIndex , 0 );
			}

			@Override
			protected void onBindUbo( final Index index ) {
				// Binds the generic uniform buffer target. onBufferUbo uploads into whatever
				// buffer this leaves bound.
				GLES31.glBindBuffer( GLES31.GL_UNIFORM_BUFFER , index.getValue( ) );
			}

			@Override
			protected void onUnBindUbo( ) {
				GLES31.glBindBuffer( GLES31.GL_UNIFORM_BUFFER , 0 );
			}

			@Override
			protected void onDeleteUbo( final Index index ) {
				int[] intIndex = new int[1];
				intIndex[0] = index.getValue( );
				GLES31.glDeleteBuffers( 1 , intIndex , 0 );
			}

			@Override
			protected void onBufferUbo( final AndroidBuffer buffer ) {
				// glBufferData takes a byte count, so the float count up to the limit is
				// multiplied by floatSize. The whole store is replaced on every call.
				GLES31.glBufferData( GLES31.GL_UNIFORM_BUFFER , buffer.getInternalBuffer( ).limit( ) * floatSize , buffer.getInternalBuffer( ) , GLES31.GL_STATIC_DRAW );
			}

			@Override
			protected void onSetAttributeDivisor( final int index , final int divisor ) {
				// A divisor of 0 advances the attribute once per vertex, and a divisor of 1
				// advances it once per instance in onDrawArraysInstancedTriangles.
				GLES30.glVertexAttribDivisor( index , divisor );
			}

			@Override
			protected void onBindUniformBufferRange( final int bindingIndex , final Index ubo , final int offset , final int size ) {
				// Binds size bytes starting at offset of the uniform buffer to an indexed binding
				// point. Programs reach it through onUniformBlockBinding with the same binding
				// index.
				GLES31.glBindBufferRange( GLES31.GL_UNIFORM_BUFFER , bindingIndex , ubo.getValue( ) , offset , size );
			}

			@Override
			protected void onUniformBlockBinding( final AndroidProgram androidProgram , final int uniformBlockIndex , final int bindingIndex ) {
				// Connects a program's block to a binding point, and onBindUniformBufferRange
				// fills that binding point with a buffer range. Both must use the same
				// bindingIndex.
				GLES31.glUniformBlockBinding( androidProgram.getShaderProgram( ) , uniformBlockIndex , bindingIndex );
			}

			@Override
			protected int onGetUniformBlockIndex( final AndroidProgram program , final String blockName ) {
				// Returns GL's invalid-index value when the program has no active block of that
				// name.
				return GLES30.glGetUniformBlockIndex( program.getShaderProgram( ) , blockName );
			}

			@Override
			protected int onGetUniformBlockSize( final AndroidProgram program , final int uniformBlockIndex ) {
				int[] values = new int[1];
				// The size in bytes the block needs, as laid out by the driver. This is the
				// minimum a range bound to it should cover.
				GLES30.glGetActiveUniformBlockiv( program.getShaderProgram( ) , uniformBlockIndex , GLES31.GL_UNIFORM_BLOCK_DATA_SIZE , values , 0 );
				return values[0];
			}

			@Override
			protected AndroidBuffer onMapBufferRange( final long byteOffset , final int size ) {
				// Maps part of the buffer bound to GL_ARRAY_BUFFER for writing only. Offsets above
				// Integer.MAX_VALUE do not survive the int cast.
				ByteBuffer buffer = ( ByteBuffer )GLES31.glMapBufferRange( GLES30.GL_ARRAY_BUFFER , ( int )byteOffset , size , GLES31.GL_MAP_WRITE_BIT );
				// The order must be set before AndroidBuffer calls asFloatBuffer, because the
				// float view takes the byte order the ByteBuffer has at that moment.
				buffer.order( ByteOrder.nativeOrder( ) );
				return new AndroidBuffer( buffer );
			}

			@Override
			protected void onBufferRangeMappingFinished( ) {
				// Must follow every onMapBufferRange before the buffer is used for drawing. Once
				// unmapped, the AndroidBuffer that was returned must no longer be written.
				GLES31.glUnmapBuffer( GLES30.GL_ARRAY_BUFFER );
			}

			@Override
			protected void onDrawArraysInstancedTriangles( final int first , final int length , final int times ) {
				// Draws length vertices from first, times over. Attributes given a divisor step
				// per instance.
				GLES31.glDrawArraysInstanced( GLES31.GL_TRIANGLES , first , length , times );
			}

			@Override
			protected int onGetMaximumVertexUniformComponents( ) {
				// The count is in single float components, not vec4 vectors.
				GLES31.glGetIntegerv( GLES31.GL_MAX_VERTEX_UNIFORM_COMPONENTS , getIntegerResult , 0 );
				return getIntegerResult[0];
			}

			@Override
			protected int onGetMaximumFragmentUniformComponents( ) {
				GLES31.glGetIntegerv( GLES31.GL_MAX_FRAGMENT_UNIFORM_COMPONENTS , getIntegerResult , 0 );
				return getIntegerResult[0];
			}

			@Override
			protected boolean isTextureCoordinateXReversed( ) {
				return false;
			}

			@Override
			protected void onUpdateWireframeThickness( final float thickness ) {
				//Wireframe mode is not available in OpenGL ES
			}

			@Override
			protected int onGetMaxConcurrentMeshEntities( ) {
				return 0;
			}

			@Override
			protected int onGetMaxConcurrentSpriteEntities( ) {
				return 0;
			}

			@Override
			protected void onVertexAttributePointer( final int location , final int size , final int components , final int offset ) throws Exception {
				// The components argument becomes GL's stride, the byte distance between
				// consecutive vertices, and offset is a byte offset into the bound vertex buffer.
				// Values are read as unnormalised floats.
				GLES31.glVertexAttribPointer( location , size , GLES31.GL_FLOAT , false , components , offset );
			}

			@Override
			protected void onEnableVertexAttribute( final int index ) throws Exception {
				GLES31.glEnableVertexAttribArray( index );
			}

			@Override
			protected Index onCreateGLBuffer( ) {
				int[] index = new int[1];
				GLES31.glGenBuffers( 1 , index , 0 );
				return new Index( index[0] );
			}

			@Override
			protected void onBindVbo( final Index index ) {
				GLES31.glBindBuffer( GLES31.GL_ARRAY_BUFFER , index.getValue( ) );
			}

			@Override
			protected void onUnbindVbo( ) {
				GLES31.glBindBuffer( GLES31.GL_ARRAY_BUFFER , 0 );
			}

			@Override
			protected void onReserveVbo( final int slots ) {
				// Allocates the given number of bytes with no data, which discards the old
				// contents of the bound buffer.
				GLES31.glBufferData( GLES31.GL_ARRAY_BUFFER , slots , null , GLES31.GL_STATIC_DRAW );
			}

			@Override
			protected void onBufferVbo( final AndroidBuffer buffer ) {
				// remaining is the count of floats between position and limit, which after a flip
				// is exactly the count written. It is converted to bytes for glBufferData.
				GLES31.glBufferData( GLES31.GL_ARRAY_BUFFER , buffer.getInternalBuffer( ).remaining( ) * floatSize , buffer.getInternalBuffer( ) , GLES31.GL_STATIC_DRAW );
			}

			@Override
			protected void onDeleteVbo( final Index index ) {
				int[] intIndex = new int[1];
				intIndex[0] = index.getValue( );
				GLES31.glDeleteBuffers( 1 , intIndex , 0 );
			}

			@Override
			protected void onDrawElements( final List< Element > elements ) throws Exception {
				// The scene is drawn first, so the pointer sprite goes on top of it.
				super.onDrawElements( elements );
				// The pointer exists only for the captured-mouse mode, so touch devices never draw
				// it. It is also skipped until setPointerIcon has given it a sprite.
				if( !touchScreenSupported && inputDevice.shouldRenderPointer( ) ) {
					super.onDrawElement( inputDevice.getPointerElement( ) );
				}
			}

			@Override
			protected void onSetup( ) throws Exception {
				// Sets the starting GL state once after a context exists. A new context after loss
				// starts with GL defaults, so handleContextLost is where that case has to be dealt
				// with.
				GLES31.glClearColor( 0 , 0 , 0 , 0 );
				GLES31.glEnable( GLES31.GL_DEPTH_TEST );
				// LEQUAL lets a fragment at the same depth as the stored value pass, so surfaces
				// drawn again at equal depth are not rejected.
				GLES31.glDepthFunc( GLES31.GL_LEQUAL );
				GLES31.glEnable( GLES31.GL_BLEND );
				// Standard alpha blending. For example, source alpha 0.25 gives 0.25 of the new
				// color plus 0.75 of the existing one.
				GLES31.glBlendFunc( GLES31.GL_SRC_ALPHA , GLES31.GL_ONE_MINUS_SRC_ALPHA );
				GLES31.glClearDepthf( 1 );
				GLES31.glEnable( GLES31.GL_CULL_FACE );
				// Starts on the engine's first texture unit, so later binds land there until
				// another unit is activated.
				GLES31.glActiveTexture( initialTextureIndex );
			}

			@Override
			protected String onGetRestrictionInformation( ) throws Exception {
				// glGetString returns only the renderer and version strings, which are folded into
				// one multi-line report together with the limits queried below.
				String rendererInformation = "Renderer: " + GLES31.glGetString( GLES31.GL_RENDERER );
				String versionInformation = "GL Version: " + GLES31.glGetString( GLES31.GL_VERSION );
				// Vector limits are reported as component counts (4 components per vector)
				GLES31.glGetIntegerv( GLES31.GL_MAX_VERTEX_UNIFORM_VECTORS , getIntegerResult , 0 );
				String uniformComponentInformation = "Max Vertex Uniform Components: " + getIntegerResult[0] * 4;
				GLES31.glGetIntegerv( GLES31.GL_MAX_FRAGMENT_UNIFORM_VECTORS , getIntegerResult , 0 );
				uniformComponentInformation += "\nMax Fragment Uniform Components: " + getIntegerResult[0] * 4;
				GLES31.glGetIntegerv( GLES31.GL_MAX_VARYING_VECTORS , getIntegerResult , 0 );
				uniformComponentInformation += "\nMax Varying Floats: " + getIntegerResult[0] * 4;
				GLES31.glGetIntegerv( GLES31.GL_MAX_TEXTURE_IMAGE_UNITS , getIntegerResult , 0 );
				uniformComponentInformation += "\nMax Texture Units: " + getIntegerResult[0];
				return rendererInformation + "\n" + versionInformation + "\n" + uniformComponentInformation + "\n";
			}

			@Override
			protected void onCheckShader( final AndroidProgram androidProgram ) {
				// The info logs are fetched and the program is validated, but the returned strings
				// are not inspected. Any exception is printed, not thrown, so a bad shader does
				// not stop the caller.
				try {
					GLES20.glGetShaderInfoLog( androidProgram.getVertexShader( ) );
					GLES20.glGetShaderInfoLog( androidProgram.getFragmentShader( ) );
					GLES20.glValidateProgram( androidProgram.getShaderProgram( ) );
				} catch( Exception e ) {
					e.printStackTrace( );
				}
				AndroidOpenGLEngine.this.checkErrors( );
			}
		}

		@Override
		protected String onCreateShaderHeader( ) {
			// Prepended to every shader source, so shaders must be written in GLSL ES 3.00.
			return "#version 300 es\n\n";
		}
	}

	/**
	 * A buffer of floats to be passed to OpenGL
	 */
	protected class AndroidBuffer extends AbstractBuffer {

		/**
		 * The internal buffer
		 */
		protected FloatBuffer buffer;

		/**
		 * Constructs a new {@code AndroidBuffer}
		 *
		 * @param size The number of floats to allocate memory for
		 */
		protected AndroidBuffer( final int size ) {
			// Four bytes per float. Native byte order is needed because GL reads the memory
			// directly.
			buffer = ByteBuffer.allocateDirect( size * 4 ).order( ByteOrder.nativeOrder( ) ).asFloatBuffer( );
		}

		/**
		 * Constructs a new {@code AndroidBuffer}
		 *
		 * @param mappedBuffer The native buffer this buffer should wrap
		 */
		protected AndroidBuffer( final ByteBuffer mappedBuffer ) {
			// The float view shares memory with the mapped range, so puts through this buffer
			// write straight into GL's mapping until it is unmapped.
			buffer = mappedBuffer.asFloatBuffer( );
		}

		@Override
		protected void onBufferingStarted( ) {
			// clear resets the position to 0 and the limit to capacity, so the floats buffered
			// next overwrite earlier data from the start.
			buffer.clear( );
		}

		@Override
		protected void onBufferMatrix( final Matrix4f matrix ) {
			// Matrix4f stores its 16 floats in column-major order, which suits the untransposed
			// upload in onUpdateUniformMatrix.
			matrix.store( buffer );
		}

		@Override
		protected void onBufferVector( final Vector3f vector ) {
			vector.store( buffer );
		}

		@Override
		protected void onBufferVector( final Vector4f vector ) {
			vector.store( buffer );
		}

		@Override
		protected void onBufferEmptyVector( ) {
			// Writes four zeros, the size of one vec4 slot, so the layout stays aligned when a
			// vector is missing.
			buffer.put( 0f ).put( 0f ).put( 0f ).put( 0f );
		}

		@Override
		protected void onBufferFloat( final float floatValue ) {
			buffer.put( floatValue );
		}

		@Override
		protected void onBufferingFinished( ) {
			// flip sets the limit to the number of floats written and the position back to 0. The
			// upload methods depend on this to send only the buffered data.
			buffer.flip( );
		}

		/**
		 * Retrieves the internal {@link FloatBuffer}
		 *
		 * @return The internal {@link FloatBuffer} that this buffer wraps
		 */
		protected FloatBuffer getInternalBuffer( ) {
			return buffer;
		}

		/**
		 * Updates a vector in the shaders using the contained data
		 *
		 * @param location The location of the Uniform to set
		 */
		protected void onUpdateUniformVector( final int location ) {
			// Reads four floats from the current position as one vec4.
			GLES31.glUniform4fv( location , 1 , buffer );
		}

		/**
		 * Updates a matrix in the shaders using the contained data
		 *
		 * @param location The location to upload the matrix data to
		 */
		protected void onUpdateUniformMatrix( final int location ) {
			// Reads sixteen floats untransposed, which matches column-major storage.
			GLES31.glUniformMatrix4fv( location , 1 , false , buffer );
		}
	}

	private class AndroidInputDevice extends InputDevice {

		/**
		 * Button state from the previous captured-pointer event. The XOR in the pointer listener
		 * compares against it.
		 */
		private int lastButtonState;
		/**
		 * Swipe distance in pixels: the factor times the surface diagonal.
		 */
		private float swipeDistanceThreshold;
		private float swipeDistanceThresholdFactor;
		private ScaleGestureDetector scaleGestureDetector;
		/**
		 * Start points of touches, keyed by action index. ACTION_DOWN adds an entry and ACTION_UP
		 * removes it.
		 */
		private HashMap< Integer , Vector2f > pressedTouches;
		/**
		 * Set by the scale detector's callbacks while it processes an event. handleEvent resets it
		 * first, so it only reports that event.
		 */
		private boolean zoomed;
		/**
		 * Input tasks created on the view's callbacks. pollInput runs them in order of arrival.
		 */
		private ConcurrentLinkedQueue< Runnable > engineTasks;
		private Element pointerElement;
		private float pointerHotspotX , pointerHotspotY;
		/**
		 * Written by the pointer listener and cleared by pollInput, which moves the sprite only
		 * when it is set.
		 */
		private volatile boolean pointerMoved;
		/**
		 * Unclamped top-left-origin cursor position built up from relative mouse moves. Only the
		 * pointer listener changes it.
		 */
		private Vector2f currentMouseLocation;
		private volatile Vector2f pointerMovedTo;

		private AndroidInputDevice( final float swipeDistanceThresholdFactor ) {
			this.swipeDistanceThresholdFactor = swipeDistanceThresholdFactor;
			// The diagonal comes from the engine's current size, which may still be unset at
			// construction. onEngineResized recomputes it on each resize. For example, 1080 by
			// 1920 gives a diagonal of about 2203, so a factor of 0.1 gives about 220 pixels.
			swipeDistanceThreshold = swipeDistanceThresholdFactor * ( float )Math.sqrt( getWidth( ).getValue( ) * getWidth( ).getValue( ) + getHeight( ).getValue( ) * getHeight( ).getValue( ) );
			this.scaleGestureDetector = new ScaleGestureDetector( context , new ScaleGestureDetector.OnScaleGestureListener( ) {
				@Override
				public boolean onScale( final ScaleGestureDetector detector ) {
					// The scale factor and focus are copied now because the detector's values
					// change with later events.
					float scale = detector.getScaleFactor( );
					// Android measures y downward from the top, while the engine measures it
					// upward from the bottom. For example, focus y 100 on a 1920-pixel-high
					// surface becomes 1820.
					Vector2f point = new Vector2f( detector.getFocusX( ) , getHeight( ).getValue( ) - detector.getFocusY( ) );
					engineTasks.offer( new Runnable( ) {
						@Override
						public void run( ) {
							listener.onPinchZoom( point , scale );
						}
					} );
					// Tells handleEvent to consume this event so it is not also handled as a
					// touch.
					zoomed = true;
					return true;
				}

				@Override
				public boolean onScaleBegin( final ScaleGestureDetector detector ) {
					zoomed = true;
					return true;
				}

				@Override
				public void onScaleEnd( final ScaleGestureDetector detector ) {
					// The event that ends the scale is also consumed.
					zoomed = true;
				}
			} );
			this.pressedTouches = new HashMap<>( );
			this.engineTasks = new ConcurrentLinkedQueue<>( );
			currentMouseLocation = new Vector2f( 0f , 0f );
			pointerMovedTo = new Vector2f( currentMouseLocation );
			pointerElement = new Element( );
			// Without a touch screen, input comes from a captured mouse or touchpad whose motion
			// events carry relative moves.
			if( !touchScreenSupported ) {
				surfaceView.setOnCapturedPointerListener( new View.OnCapturedPointerListener( ) {
					@Override
					public boolean onCapturedPointer( final View view , final MotionEvent e ) {
						// Other captured sources are still consumed but cause no changes.
						if( e.getSource( ) == android.view.InputDevice.SOURCE_MOUSE || e.getSource( ) == android.view.InputDevice.SOURCE_MOUSE_RELATIVE || e.getSource( ) == android.view.InputDevice.SOURCE_TOUCHPAD ) {
							float xChange = e.getX( );
							float yChange = e.getY( );
							// Captured events report relative moves, so each delta is added and
							// the result clamped to the surface. For example, x 1070 plus a delta
							// of 20 on a 1080-wide surface stops at 1080.
							currentMouseLocation.set( Math.min( getWidth( ).getValue( ) , Math.max( 0 , currentMouseLocation.getX( ) + xChange ) ) , Math.min( getHeight( ).getValue( ) , Math.max( 0 , currentMouseLocation.getY( ) + yChange ) ) );
							// Converts to bottom-left coordinates and then drops by the sprite
							// height, so the sprite's top edge sits at the cursor. For example,
							// height 1000, cursor (200, 300) and sprite height 32 place the sprite
							// at (200, 668).
							Vector2f pointerLocation = new Vector2f( currentMouseLocation.getX( ) , getHeight( ).getValue( ) - currentMouseLocation.getY( ) - pointerElement.getHeight( ).getValue( ) );
							// The hotspot is measured from the sprite's top-left corner.
							// Continuing the example, hotspot (4, 4) gives (204, 668 + 32 - 4) =
							// (204, 696), the point reported to the listener.
							Vector2f hitspot = new Vector2f( pointerLocation.getX( ) + pointerHotspotX , pointerLocation.getY( ) + pointerElement.getHeight( ).getValue( ) - pointerHotspotY );
							// XOR keeps only the buttons whose state changed since the previous
							// captured event. For example, last state 0b01 and current 0b10 give a
							// diff of 0b11, which queues a primary up and a secondary down. A
							// button held across events queues nothing.
							// The tasks run after Android has recycled e, so they read the state taken here.
							final int buttonState = e.getButtonState( );
							int buttonDiff = buttonState ^ lastButtonState;
							// Button 0 is primary, 1 secondary and 2 tertiary. Each changed button
							// queues its own task, so one event can produce several down and up
							// calls.
							if( ( buttonDiff & MotionEvent.BUTTON_PRIMARY ) != 0 ) {
								engineTasks.offer( new Runnable( ) {
									@Override
									public void run( ) {
										if( ( buttonState & MotionEvent.BUTTON_PRIMARY ) != 0 ) {
											listener.onMousePointerDown( 0 , hitspot );
										} else {
											listener.onMousePointerUp( 0 , false , hitspot );
										}
									}
								} );
							}
							if( ( buttonDiff & MotionEvent.BUTTON_SECONDARY ) != 0 ) {
								engineTasks.offer( new Runnable( ) {
									@Override
									public void run( ) {
										if( ( buttonState & MotionEvent.BUTTON_SECONDARY ) != 0 ) {
											listener.onMousePointerDown( 1 , hitspot );
										} else {
											listener.onMousePointerUp( 1 , false , hitspot );
										}
									}
								} );
							}
							if( ( buttonDiff & MotionEvent.BUTTON_TERTIARY ) != 0 ) {
								engineTasks.offer( new Runnable( ) {
									@Override
									public void run( ) {
										if( ( buttonState & MotionEvent.BUTTON_TERTIARY ) != 0 ) {
											listener.onMousePointerDown( 2 , hitspot );
										} else {
											listener.onMousePointerUp( 2 , false , hitspot );
										}
									}
								} );
							}
							// A pure button change leaves pointerMoved as it was, so pollInput
							// sends no move for it.
							if( xChange != 0 || yChange != 0 ) {
								pointerMoved = true;
							}
							// The reference is replaced rather than changed in place, so pollInput
							// reads either the old or the new location.
							pointerMovedTo = pointerLocation;
							// Stored after the diff so the next event compares against this one.
							lastButtonState = e.getButtonState( );
						}
						return true;
					}
				} );
			}
			AndroidOpenGLEngine.this.registerInputDevice( this );
		}

		protected void onEngineResized( ) {
			// Same formula as in the constructor, applied to the new size.
			swipeDistanceThreshold = swipeDistanceThresholdFactor * ( float )Math.sqrt( getWidth( ).getValue( ) * getWidth( ).getValue( ) + getHeight( ).getValue( ) * getHeight( ).getValue( ) );
		}

		public Element getPointerElement( ) {
			return pointerElement;
		}

		public boolean shouldRenderPointer( ) {
			// The pointer stays hidden until setPointerIcon gives it a sprite.
			return pointerElement.getSprite( ) != null;
		}

		public void setPointerIcon( final Texture texture , final float hotspotX , final float hotspotY , final float width , final float height ) {
			pointerElement.setSprite( texture );
			pointerElement.getWidth( ).setValue( width );
			pointerElement.getHeight( ).setValue( height );
			pointerHotspotX = hotspotX;
			pointerHotspotY = hotspotY;
		}

		@Override
		public void pollInput( final long timeElapsedNanos ) throws Exception {
			Runnable polled;
			// Queued tasks run before the pointer is moved, so button callbacks from this poll see
			// the same state as the events that caused them.
			while( ( polled = engineTasks.poll( ) ) != null ) {
				polled.run( );
			}
			// Many moves between polls collapse into one callback carrying the latest location.
			if( !touchScreenSupported && pointerMoved ) {
				pointerMoved = false;
				pointerElement.getX( ).setValue( pointerMovedTo.getX( ) );
				pointerElement.getY( ).setValue( pointerMovedTo.getY( ) );
				// Rebuilds the hotspot point from the sprite position using the same formula as
				// the pointer listener, so moves and clicks report matching coordinates.
				listener.onMousePointerMoved( new Vector2f( pointerElement.getX( ).getValue( ) + pointerHotspotX , pointerElement.getY( ).getValue( ) + pointerElement.getHeight( ).getValue( ) - pointerHotspotY ) );
			}
		}

		public void onBackButtonPressed( ) {
			// Queued like other input so the listener hears about it during pollInput.
			engineTasks.offer( new Runnable( ) {
				@Override
				public void run( ) {
					listener.onBackButtonPressed( );
				}
			} );
		}

		public boolean handleEvent( final MotionEvent event ) {
			// A copy, because Android recycles the event after dispatch and the queued tasks below
			// read it later.
			final MotionEvent e = MotionEvent.obtain( event );
			// Reset before the detector runs, because its callbacks set it during onTouchEvent.
			zoomed = false;
			if( touchScreenSupported ) {
				scaleGestureDetector.onTouchEvent( e );
			}
			// Any event the detector treated as part of a scale is consumed and is neither a touch
			// nor a mouse event.
			if( zoomed ) {
				return true;
			}
			int code = e.getActionMasked( );
			// Converts to bottom-left coordinates, just as the scale focus does.
			Vector2f point = new Vector2f( e.getX( ) , getHeight( ).getValue( ) - e.getY( ) );
			if( touchScreenSupported ) {
				if( code == MotionEvent.ACTION_DOWN ) {
					// ACTION_DOWN is the first pointer, so its action index is 0. Later pointers
					// use ACTION_POINTER_DOWN, which is not recorded here.
					pressedTouches.put( e.getActionIndex( ) , point );
				} else if( code == MotionEvent.ACTION_UP ) {
					Vector2f oldPoint = pressedTouches.remove( e.getActionIndex( ) );
					// A release further than the threshold from its start becomes a swipe. A
					// release with no recorded start never does.
					if( oldPoint != null && PhotonUtils.getDistance( point , oldPoint ) > swipeDistanceThreshold ) {
						engineTasks.offer( new Runnable( ) {
							@Override
							public void run( ) {
								listener.onTouchSwiped( oldPoint , point , e.getActionIndex( ) );
							}
						} );
						// The swipe takes the place of the touch-up, so the listener gets one or
						// the other for a release but not both.
						return true;
					}
				}
				// A single task handles the event kinds listed in the switch. Other kinds are
				// queued too but cause no callback.
				engineTasks.offer( new Runnable( ) {
					@Override
					public void run( ) {
						switch( code ) {
							case MotionEvent.ACTION_DOWN:
								listener.onTouchDown( point , e.getActionIndex( ) );
								break;
							case MotionEvent.ACTION_MOVE:
								// Looked up when the task runs, not when the event arrived, so a
								// drag whose start was removed in the meantime sends nothing.
								Vector2f startPoint = pressedTouches.get( e.getActionIndex( ) );
								if( startPoint != null ) {
									listener.onTouchDragged( startPoint , point , e.getActionIndex( ) );
								}
								break;
							case MotionEvent.ACTION_UP:
								listener.onTouchUp( point , e.getActionIndex( ) );
								break;
							// A cancelled gesture is reported as a touch-up at its last point.
							case MotionEvent.ACTION_CANCEL:
								listener.onTouchUp( point , e.getActionIndex( ) );
								break;
						}
					}
				} );
			} else if( code == MotionEvent.ACTION_POINTER_DOWN ) {
				// Applies only when exactly two pointers are down. This secondary press calls the
				// listener directly on the event thread instead of through the queue.
				if( e.getPointerCount( ) == 2 ) {
					listener.onMousePointerDown( 1 , new Vector2f( point.getX( ) + pointerHotspotX , point.getY( ) - pointerHotspotY ) );
				}
			} else if( code == MotionEvent.ACTION_POINTER_UP && e.getPointerCount( ) == 2 ) {
				// The release must also happen with exactly two pointers down to be reported.
				listener.onMousePointerUp( 1 , false , new Vector2f( point.getX( ) + pointerHotspotX , point.getY( ) - pointerHotspotY ) );
			}
			return true;
		}

		public boolean onKeyDown( final int keyCode , final KeyEvent event ) {
			// Read now because the task runs after the event has been handled.
			boolean shift = event.isShiftPressed( );
			Integer translatedKeyCode = translateKeyCode( keyCode );
			if( translatedKeyCode != null ) {
				engineTasks.offer( new Runnable( ) {
					@Override
					public void run( ) {
						// 406 is the engine's shift key code
						Integer shiftKey = 406;
						// A shifted key is sent as shift down, key down, shift up, all in one
						// task, so the listener sees shift held only around this key.
						if( shift ) {
							listener.onKeyDown( shiftKey );
						}
						listener.onKeyDown( translatedKeyCode );
						if( shift ) {
							listener.onKeyUp( shiftKey );
						}
					}
				} );
			}
			return true;
		}

		public boolean onKeyUp( final int keyCode , final KeyEvent event ) {
			boolean shift = event.isShiftPressed( );
			Integer translatedKeyCode = translateKeyCode( keyCode );
			if( translatedKeyCode != null ) {
				engineTasks.offer( new Runnable( ) {
					@Override
					public void run( ) {
						// 406 is the engine's shift key code
						Integer shiftKey = 406;
						// The release is wrapped in the same shift press and release as the press
						// in onKeyDown.
						if( shift ) {
							listener.onKeyDown( shiftKey );
						}
						listener.onKeyUp( translatedKeyCode );
						if( shift ) {
							listener.onKeyUp( shiftKey );
						}
					}
				} );
			}
			return true;
		}

		/**
		 * Translates an Android key code into the engine's key code
		 *
		 * @param keyCode The Android key code
		 * @return The engine key code, or null if the key is not supported
		 */
		private Integer translateKeyCode( final int keyCode ) {
			// Android keys not listed return null, and the key handlers queue nothing for them.
			// Some Android keys share an engine code, so the listener cannot tell them apart: left
			// and right modifier pairs, several numpad keys and their main-row twins, and
			// KEYCODE_BACK with KEYCODE_DEL.
			switch( keyCode ) {
				case KeyEvent.KEYCODE_HOME:
					return 522;
				case KeyEvent.KEYCODE_BACK:
					return 506;
				case KeyEvent.KEYCODE_ENTER:
					return 535;
				case KeyEvent.KEYCODE_DEL:
					return 506;
				case KeyEvent.KEYCODE_PLUS:
					return 501;
				case KeyEvent.KEYCODE_ESCAPE:
					return 519;
				case KeyEvent.KEYCODE_SYSRQ:
					return 544;
				case KeyEvent.KEYCODE_INSERT:
					return 523;
				case KeyEvent.KEYCODE_0:
					return 0;
				case KeyEvent.KEYCODE_1:
					return 1;
				case KeyEvent.KEYCODE_2:
					return 2;
				case KeyEvent.KEYCODE_3:
					return 3;
				case KeyEvent.KEYCODE_4:
					return 4;
				case KeyEvent.KEYCODE_5:
					return 5;
				case KeyEvent.KEYCODE_6:
					return 6;
				case KeyEvent.KEYCODE_7:
					return 7;
				case KeyEvent.KEYCODE_8:
					return 8;
				case KeyEvent.KEYCODE_9:
					return 9;
				case KeyEvent.KEYCODE_A:
					return 901;
				case KeyEvent.KEYCODE_B:
					return 902;
				case KeyEvent.KEYCODE_C:
					return 903;
				case KeyEvent.KEYCODE_D:
					return 904;
				case KeyEvent.KEYCODE_E:
					return 905;
				case KeyEvent.KEYCODE_F:
					return 906;
				case KeyEvent.KEYCODE_G:
					return 907;
				case KeyEvent.KEYCODE_H:
					return 908;
				case KeyEvent.KEYCODE_I:
					return 909;
				case KeyEvent.KEYCODE_J:
					return 910;
				case KeyEvent.KEYCODE_K:
					return 911;
				case KeyEvent.KEYCODE_L:
					return 912;
				case KeyEvent.KEYCODE_M:
					return 913;
				case KeyEvent.KEYCODE_N:
					return 914;
				case KeyEvent.KEYCODE_O:
					return 915;
				case KeyEvent.KEYCODE_P:
					return 916;
				case KeyEvent.KEYCODE_Q:
					return 917;
				case KeyEvent.KEYCODE_R:
					return 918;
				case KeyEvent.KEYCODE_S:
					return 919;
				case KeyEvent.KEYCODE_T:
					return 920;
				case KeyEvent.KEYCODE_U:
					return 921;
				case KeyEvent.KEYCODE_V:
					return 922;
				case KeyEvent.KEYCODE_W:
					return 923;
				case KeyEvent.KEYCODE_X:
					return 924;
				case KeyEvent.KEYCODE_Y:
					return 925;
				case KeyEvent.KEYCODE_Z:
					return 926;
				case KeyEvent.KEYCODE_COMMA:
					return 512;
				case KeyEvent.KEYCODE_PERIOD:
					return 532;
				case KeyEvent.KEYCODE_ALT_LEFT:
					return 402;
				case KeyEvent.KEYCODE_ALT_RIGHT:
					return 402;
				case KeyEvent.KEYCODE_SHIFT_LEFT:
					return 406;
				case KeyEvent.KEYCODE_SHIFT_RIGHT:
					return 406;
				case KeyEvent.KEYCODE_TAB:
					return 545;
				case KeyEvent.KEYCODE_SPACE:
					return 541;
				case KeyEvent.KEYCODE_MINUS:
					return 526;
				case KeyEvent.KEYCODE_EQUALS:
					return 518;
				case KeyEvent.KEYCODE_LEFT_BRACKET:
					return 400;
				case KeyEvent.KEYCODE_RIGHT_BRACKET:
					return 401;
				case KeyEvent.KEYCODE_BACKSLASH:
					return 507;
				case KeyEvent.KEYCODE_SEMICOLON:
					return 538;
				case KeyEvent.KEYCODE_APOSTROPHE:
					return 502;
				case KeyEvent.KEYCODE_SLASH:
					return 539;
				case KeyEvent.KEYCODE_AT:
					return 504;
				case KeyEvent.KEYCODE_CTRL_LEFT:
					return 410;
				case KeyEvent.KEYCODE_CTRL_RIGHT:
					return 410;
				case KeyEvent.KEYCODE_CAPS_LOCK:
					return 508;
				case KeyEvent.KEYCODE_SCROLL_LOCK:
					return 536;
				case KeyEvent.KEYCODE_META_LEFT:
					return 404;
				case KeyEvent.KEYCODE_META_RIGHT:
					return 404;
				case KeyEvent.KEYCODE_F1:
					return 201;
				case KeyEvent.KEYCODE_F2:
					return 202;
				case KeyEvent.KEYCODE_F3:
					return 203;
				case KeyEvent.KEYCODE_F4:
					return 204;
				case KeyEvent.KEYCODE_F5:
					return 205;
				case KeyEvent.KEYCODE_F6:
					return 206;
				case KeyEvent.KEYCODE_F7:
					return 207;
				case KeyEvent.KEYCODE_F8:
					return 208;
				case KeyEvent.KEYCODE_F9:
					return 209;
				case KeyEvent.KEYCODE_F10:
					return 210;
				case KeyEvent.KEYCODE_F11:
					return 211;
				case KeyEvent.KEYCODE_F12:
					return 212;
				case KeyEvent.KEYCODE_NUM_LOCK:
					return 530;
				case KeyEvent.KEYCODE_NUMPAD_0:
					return 100;
				case KeyEvent.KEYCODE_NUMPAD_1:
					return 101;
				case KeyEvent.KEYCODE_NUMPAD_2:
					return 102;
				case KeyEvent.KEYCODE_NUMPAD_3:
					return 103;
				case KeyEvent.KEYCODE_NUMPAD_4:
					return 104;
				case KeyEvent.KEYCODE_NUMPAD_5:
					return 105;
				case KeyEvent.KEYCODE_NUMPAD_6:
					return 106;
				case KeyEvent.KEYCODE_NUMPAD_7:
					return 107;
				case KeyEvent.KEYCODE_NUMPAD_8:
					return 108;
				case KeyEvent.KEYCODE_NUMPAD_9:
					return 109;
				case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
					return 516;
				case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
					return 527;
				case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
					return 543;
				case KeyEvent.KEYCODE_NUMPAD_ADD:
					return 501;
				case KeyEvent.KEYCODE_NUMPAD_DOT:
					return 532;
				case KeyEvent.KEYCODE_NUMPAD_COMMA:
					return 512;
				case KeyEvent.KEYCODE_NUMPAD_ENTER:
					return 535;
				case KeyEvent.KEYCODE_NUMPAD_EQUALS:
					return 518;
				case KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN:
					return 400;
				case KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN:
					return 401;
				case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_UP:
					return 302;
				case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_DOWN:
					return 304;
				case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT:
					return 300;
				case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT:
					return 301;
				default:
					return null;
			}
		}
	}

	private class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

		/**
		 * EGL attribute names used by the second spec in chooseConfig.
		 */
		private static final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
		private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;
		private static final int ALPHA = 8;
		private static final int BLUE = 8;
		private static final int RED = 8;
		private static final int DEPTH = 16;
		private static final int GREEN = 8;

		private int samples;

		private MultisampleConfigChooser( final int samples ) {
			this.samples = samples;
		}

		@Override
		public EGLConfig chooseConfig( final EGL10 egl , final EGLDisplay display ) {
			// First choice: 8 bits per channel, a 16-bit depth buffer and a sample buffer with the
			// requested sample count. The EGL_NONE at the end closes the attribute list.
			EGLConfig config = new ConfigData( EGL10.EGL_RED_SIZE , RED , EGL10.EGL_GREEN_SIZE , GREEN , EGL10.EGL_BLUE_SIZE , BLUE , EGL10.EGL_ALPHA_SIZE , ALPHA , EGL10.EGL_DEPTH_SIZE , DEPTH , EGL10.EGL_RENDERABLE_TYPE , 0x40 , EGL10.EGL_SAMPLE_BUFFERS , 1 , EGL10.EGL_SAMPLES , samples , EGL10.EGL_NONE ).tryConfig( egl , display );
			if( config != null ) {
				return config;
			}

			// Second choice: the same format, but samples requested through the coverage
			// attributes defined above.
			config = new ConfigData( EGL10.EGL_RED_SIZE , RED , EGL10.EGL_GREEN_SIZE , GREEN , EGL10.EGL_BLUE_SIZE , BLUE , EGL10.EGL_ALPHA_SIZE , ALPHA , EGL10.EGL_DEPTH_SIZE , DEPTH , EGL10.EGL_RENDERABLE_TYPE , 0x40 , EGL_COVERAGE_BUFFERS_NV , 1 , EGL_COVERAGE_SAMPLES_NV , samples , EGL10.EGL_NONE ).tryConfig( egl , display );
			if( config != null ) {
				return config;
			}

			// Last choice: the same color and depth sizes with no sampling and no renderable-type
			// attribute.
			config = new ConfigData( EGL10.EGL_RED_SIZE , RED , EGL10.EGL_GREEN_SIZE , GREEN , EGL10.EGL_BLUE_SIZE , BLUE , EGL10.EGL_ALPHA_SIZE , ALPHA , EGL10.EGL_DEPTH_SIZE , DEPTH , EGL10.EGL_NONE ).tryConfig( egl , display );
			if( config != null ) {
				return config;
			}

			// Thrown only when all three specs match nothing.
			throw new IllegalArgumentException( "No supported configuration found" );
		}

		private class ConfigData {

			final int[] spec;

			private ConfigData( final int... args ) {
				spec = args;
			}

			private EGLConfig tryConfig( final EGL10 egl , final EGLDisplay display ) {
				int[] potentialConfigs = new int[1];
				// The first call passes a null array so EGL returns only the number of matching
				// configs.
				if( !egl.eglChooseConfig( display , spec , null , 0 , potentialConfigs ) ) {
					return null;
				}

				int configCount = potentialConfigs[0];
				// A count of zero means the spec is not supported, so the caller moves on to its
				// next spec.
				if( configCount <= 0 ) {
					return null;
				}
				EGLConfig[] allConfigs = new EGLConfig[configCount];
				// The second call fills an array sized to the count from the first call.
				if( !egl.eglChooseConfig( display , spec , allConfigs , configCount , potentialConfigs ) ) {
					return null;
				}

				return findConfig( egl , display , allConfigs , potentialConfigs );
			}

			private EGLConfig findConfig( final EGL10 egl , final EGLDisplay display , final EGLConfig[] configs , final int[] potentialConfigs ) {
				// EGL returns configs in its own sort order, so the first non-null entry is
				// returned.
				for( EGLConfig config : configs ) {
					if( config == null ) {
						continue;
					}
					return config;
				}
				return null;
			}
		}
	}

	/**
	 * {@link GLSurfaceView} that renders the engine continuously and forwards input events to it
	 */
	private class AndroidOpenGLEngineSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

		private boolean initialised;

		public AndroidOpenGLEngineSurfaceView( final Context context , final int samples ) {
			super( context );
			// Requests an OpenGL ES 3 context, which the GLES30 and GLES31 calls and the version
			// 300 es shader header rely on.
			setEGLContextClientVersion( 3 );
			// RGBA 8 bits each, a 16-bit depth buffer and no stencil.
			super.setEGLConfigChooser( 8 , 8 , 8 , 8 , 16 , 0 );
			setRenderer( this );
			// Frames are drawn back to back, so onFrame runs every frame without any request from
			// the engine.
			setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
			setFocusable( true );
			setFocusableInTouchMode( true );
			initialised = false;
		}

		@Override
		public void onDrawFrame( final GL10 gl ) {
			try {
				onFrame( );
				Runnable next;
				// Tasks added while draining are picked up in the same loop. An exception from
				// onFrame or a task goes to onError, and the tasks still queued wait for the next
				// frame.
				while( !eventQueue.isEmpty( ) ) {
					next = eventQueue.poll( );
					next.run( );
				}
			} catch( Exception e ) {
				onError( e );
			}
		}

		@Override
		public void onSurfaceChanged( final GL10 gl , final int width , final int height ) {
			// GLSurfaceView calls this after onSurfaceCreated and again whenever the surface size
			// changes.
			resize( width , height );
		}

		@Override
		public void onSurfaceCreated( final GL10 gl , final EGLConfig config ) {
			// Uses the view's current pixel size so the engine has dimensions before
			// initialisation runs. onSurfaceChanged then applies the size the surface reports.
			resize( getWidth( ) , getHeight( ) );
			// The flag is never cleared, so only the first surface creation runs onInitialisation.
			// Any later one means a new EGL context, whose earlier GL objects are gone, so it goes
			// to handleContextLost instead.
			if( !initialised ) {
				onInitialisation( );
				initialised = true;
			} else {
				handleContextLost( );
			}
		}

		public void onBackButtonPressed( ) {
			inputDevice.onBackButtonPressed( );
		}

		@Override
		public boolean onTouchEvent( final MotionEvent event ) {
			// Both touch and generic motion events go through handleEvent, which always returns
			// true, so the view consumes every one.
			return inputDevice.handleEvent( event );
		}

		@Override
		public boolean onGenericMotionEvent( final MotionEvent event ) {
			return inputDevice.handleEvent( event );
		}

		@Override
		public boolean onKeyDown( final int keyCode , final KeyEvent event ) {
			return inputDevice.onKeyDown( keyCode , event );
		}

		@Override
		public boolean onKeyUp( final int keyCode , final KeyEvent event ) {
			return inputDevice.onKeyUp( keyCode , event );
		}
	}

	/**
	 * OpenGL program reference wrapper class for use in Android projects
	 */
	protected class AndroidProgram {

		/**
		 * The reference of this program
		 */
		private int shaderProgram;
		/**
		 * The reference of this program's vertex shader
		 */
		private int vertexShader;
		/**
		 * The reference of this program's fragment shader
		 */
		private int fragmentShader;

		/**
		 * Constructs a new {@code AndroidProgram}
		 *
		 * @param shaderProgram The reference of this program
		 * @param vertexShader	The reference of this program's vertex shader
		 * @param fragmentShader The reference of this program's fragment shader
		 */
		protected AndroidProgram( final int shaderProgram , final int vertexShader , final int fragmentShader ) {
			// Plain GL names from onCreateProgram. Deleting them is left to onDeleteProgram.
			this.shaderProgram = shaderProgram;
			this.vertexShader = vertexShader;
			this.fragmentShader = fragmentShader;
		}

		/**
		 * Retrieves the reference of this shader program
		 *
		 * @return The reference of this shader program
		 */
		protected int getShaderProgram( ) {
			return shaderProgram;
		}

		/**
		 * Retrieves the reference of the vertex shader used to create this program
		 *
		 * @return The reference of the vertex shader used to create this program
		 */
		protected int getVertexShader( ) {
			return vertexShader;
		}

		/**
		 * Retrieves the reference of the fragment shader used to create this program
		 *
		 * @return The reference of the fragment shader used to create this program
		 */
		protected int getFragmentShader( ) {
			return fragmentShader;
		}
	}
}
